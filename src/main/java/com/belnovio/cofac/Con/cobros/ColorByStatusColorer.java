/*
 * Sets a table cell's foreground color from its column index alone, so the row index plays no
 * part. The four colors are fixed when the colorer is built, and a selected cell is returned from
 * unchanged.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class ColorByStatusColorer implements PojoTableCellColorer {

    final Color defaultColor;

    final Color color6;

    final Color color9;

    final Color colorOver9;

    final CustomerAgingPanel controller;

    ColorByStatusColorer(CustomerAgingPanel controller, Color color, Color color6, Color color9, Color colorOver9) {
        this.controller = controller;
        this.defaultColor = color;
        this.color6 = color6;
        this.color9 = color9;
        this.colorOver9 = colorOver9;
    }

    /**
     * {@inheritDoc}
     */
    public void colorIt(Component c, boolean isSelected, int fila, int columna) {
        // A selected cell keeps whatever foreground it already has, so none of the four colors is
        // applied to it.
        if (isSelected) {
            return;
        }            
        Color colorAUsar = defaultColor;
        // Columns 6 and 9 each get their own color, and every column above 9 shares colorOver9.
        // All other columns, such as 2 or 7, keep the default, so column 12 gets colorOver9.
        if (columna == 6) {
            colorAUsar = color6;
        } else if (columna == 9) {
            colorAUsar = color9;
        } else if (columna > 9) {
            colorAUsar = colorOver9;
        }
        c.setForeground(colorAUsar);
    }
}
