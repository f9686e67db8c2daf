/*
 * Paints unselected cells with a fixed foreground and background; selected cells are left as they
 * are, so they keep the renderer's selection colors.
 */
package com.belnovio.cofac.con.table;

import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

public class ColorCellColorer implements PojoTableCellColorer {

    Color foreground;
    Color background;

    public ColorCellColorer(Color foreground, Color background) {
        this.foreground = foreground;
        this.background = background;
    }

    public void colorIt(Component oCellRenderer, boolean isSelected, int row, int column) {
        if (isSelected) {
            return;
        }
        oCellRenderer.setForeground(foreground);
        oCellRenderer.setBackground(background);
    }
}
