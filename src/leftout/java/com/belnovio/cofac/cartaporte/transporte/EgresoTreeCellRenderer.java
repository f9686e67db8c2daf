/*
 * Tree cell renderer that draws nodes without icons and colours unselected node text by its
 * AddendaNode user object: black when complete, red otherwise.
 */
package com.belnovio.cofac.cartaporte.transporte;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class EgresoTreeCellRenderer extends DefaultTreeCellRenderer {
    final AddendaEditor owner;

    public EgresoTreeCellRenderer(AddendaEditor outer) {
        super();
        owner = outer;
        setLeafIcon(null);
        setOpenIcon(null);
        setClosedIcon(null);
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // The superclass call runs first so its label setup and default colours are in place
        // before the foreground is overridden below; selected nodes keep those defaults.
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        if ((value instanceof DefaultMutableTreeNode) && !selected) {
            // Every DefaultMutableTreeNode in the tree must carry an AddendaNode as its user
            // object, or this cast throws.
            AddendaNode anode = (AddendaNode) ((DefaultMutableTreeNode) value).getUserObject();
            this.setForeground(anode.complete ? Color.black : Color.red);
        }
        return this;
    }
}
