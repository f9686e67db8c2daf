/*
 * Colors table cells with one fixed foreground and one of three backgrounds. Selected cells get
 * selectedBackground, unselected cells in column altRow get altBackground, and all others get
 * background.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class FloorRowColorer implements PojoTableCellColorer {

    final Color foreground;
    final Color selectedBackground;
    final int altRow;
    final Color altBackground;
    final Color background;

    final CounterSalesScreen owner;

    FloorRowColorer(final CounterSalesScreen owner, final Color foreground,
            final Color selectedBackground,
            final int altRow,
            final Color altBackground,
            final Color background) {
        this.owner = owner;
        this.foreground = foreground;
        this.selectedBackground = selectedBackground;
        this.altRow = altRow;
        this.altBackground = altBackground;
        this.background = background;
    }

    @Override
    public void colorIt(final Component c, final boolean selected, final int row, final int column) {
        if (selected) {
            c.setForeground(foreground);
            c.setBackground(selectedBackground);
        } else if (column == altRow) {
            c.setForeground(foreground);
            c.setBackground(altBackground);
        } else {
            c.setForeground(foreground);
            c.setBackground(background);
        }
    }
}
