/*
 * Renders category list entries with the default label text and adds each entry's own icon.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.ventas.support.CategoriaSupport;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

class CategoryListCellRenderer extends DefaultListCellRenderer {
    final RestaurantSalesPanel owner;

    CategoryListCellRenderer(RestaurantSalesPanel owner) {
        super();
        this.owner = owner;
    }

    @Override
    public Component getListCellRendererComponent(JList<?> jList, Object o, int i, boolean b, boolean b1) {
        Component c = super.getListCellRendererComponent(jList, o, i, b, b1);
        // Every list element must be a CategoriaSupport, or the cast fails. The default renderer
        // returns a JLabel, so the icon is set on it directly.
        CategoriaSupport support = (CategoriaSupport) o;
        ((JLabel) c).setIcon(support.getIcon());
        return c;
    }
}
