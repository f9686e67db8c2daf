/*
 * Cell colourer for a pojo table that depends only on selection, not on row or column. Selected
 * cells get both the selected foreground and background; unselected cells only get the plain
 * background.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class RowColorer implements PojoTableCellColorer {

    final Color selectedForeground;
    final Color selectedBackground;
    final Color background;
    final RestaurantSales panel;

    RowColorer(RestaurantSales panel, Color selectedForeground, Color selectedBackground, Color background) {
        this.panel = panel;
        this.selectedForeground = selectedForeground;
        this.selectedBackground = selectedBackground;
        this.background = background;
    }

    @Override
    public void colorIt(Component component, boolean selected, int row, int column) {
        if (selected) {
            component.setForeground(selectedForeground);
            component.setBackground(selectedBackground);
        } else {
            // The foreground is left untouched here, so an unselected cell keeps whatever
            // foreground the component already had.
            component.setBackground(background);
        }
    }

}
