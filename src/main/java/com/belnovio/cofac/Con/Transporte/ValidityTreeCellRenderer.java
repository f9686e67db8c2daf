/*
 * Tree renderer for the addenda panel that shows nodes without icons and paints unselected nodes
 * black when their attribute row is complete and red when it is not.
 */
package com.belnovio.cofac.Con.Transporte;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class ValidityTreeCellRenderer extends DefaultTreeCellRenderer {
	final AddendaPanel owner;

	public ValidityTreeCellRenderer(final AddendaPanel owner) {
		this.owner = owner;
		// Clearing the leaf, open and closed icons leaves only the node text.
		this.setLeafIcon(null);
		this.setOpenIcon(null);
		this.setClosedIcon(null);
	}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
			boolean isLeaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, selected, expanded, isLeaf, row, hasFocus);
		// Selected nodes keep the default selection colors; only unselected tree nodes are
		// recolored.
		if ((value instanceof DefaultMutableTreeNode) && !selected) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
			// Each node's user object must be an AttributeRow, or this cast fails.
			AttributeRow attributeRow = ((AttributeRow) node.getUserObject());
			setForeground(attributeRow.complete ? Color.black : Color.red);
		}
		return this;
	}
}
