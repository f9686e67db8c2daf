/*
 * List renderer that keeps the default text rendering and adds each category's own icon.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.dto.empresa.ventas.support.CategoriaSupport;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

class CategoryCellRenderer extends DefaultListCellRenderer {
    final RestaurantSales owner;

    CategoryCellRenderer(RestaurantSales owner) {
        this.owner = owner;
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // Every list value must be a CategoriaSupport, because any other type throws
        // ClassCastException and a null value fails on getIcon. The JLabel cast holds because
        // DefaultListCellRenderer renders with itself.
        CategoriaSupport pot = (CategoriaSupport) value;
        ((JLabel) component).setIcon(pot.getIcon());

        return component;
    }
}
