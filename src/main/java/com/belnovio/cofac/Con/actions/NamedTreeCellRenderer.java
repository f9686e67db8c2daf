/*
 * Tree cell renderer that lets the superclass set colors and default icons, then replaces text and
 * icon for nodes whose user object carries a name.
 */
package com.belnovio.cofac.Con.actions;

import com.belnovio.common.util.NamedDescription;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.ResourceUtils;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class NamedTreeCellRenderer extends DefaultTreeCellRenderer {

	final TreePanel owner;
	
	public NamedTreeCellRenderer(final TreePanel owner) {
		// assigned before super() so it is available during construction
		this.owner = owner;
		super();
	}
	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		// Called first so selection colors, font and the default leaf or folder icon are set; the
		// branches below overwrite only text and icon.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		if(value instanceof DefaultMutableTreeNode) {
			final Object nValue = ((DefaultMutableTreeNode)value).getUserObject();				
			// Checked before NamedObject, so a value matching both takes this branch; a null
			// description leaves the node with no icon at all.
			if(nValue instanceof NamedDescription) {
				final NamedDescription node = (NamedDescription)nValue;
				this.setText(node.getName());
				// the description holds the icon resource path
				final String s = node.getDescription();
				setIcon(s!=null?ResourceUtils.getImage(s):null);
			}else if(nValue instanceof NamedObject) {
				final NamedObject node = (NamedObject)nValue;
				this.setText(node.getName());
				setIcon(null);
			}
		}
		return this;
	}

}
