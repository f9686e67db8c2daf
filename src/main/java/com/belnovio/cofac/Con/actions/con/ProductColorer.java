/*
 * Colors table cells: selected cells get the given foreground and selected background, and all
 * other cells get only the plain background.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class ProductColorer implements PojoTableCellColorer {

    final Color foreground;
    final Color selectedBackground;
    final Color background;

    final RestaurantSalesPanel owner;

    ProductColorer(final RestaurantSalesPanel owner,
            final Color foreground,
            final Color selectedBackground,
            final Color background) {
        this.owner = owner;
        this.foreground = foreground;
        this.selectedBackground = selectedBackground;
        this.background = background;
    }

    public void colorIt(final Component c, final boolean selected, final int rowIndex, final int columnIndex) {
        if (selected) {
            c.setForeground(foreground);
            c.setBackground(selectedBackground);
        } else {
            // The foreground is left untouched for unselected cells, so they keep whatever color
            // the renderer had already set.
            c.setBackground(background);
        }
    }
}
