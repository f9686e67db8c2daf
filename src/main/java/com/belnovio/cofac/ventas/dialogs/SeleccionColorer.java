/*
 * Colors table cells for an ExchangeReturnDialog table. Every cell gets black text. Its background
 * is selectedColor when the seleccion flag passed in is true and normalColor otherwise, whatever
 * its row or column.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class SeleccionColorer implements PojoTableCellColorer {

    final Color selectedColor;
    final Color normalColor;
    final ExchangeReturnDialog owner;

    SeleccionColorer(final ExchangeReturnDialog owner, final Color selectedColor,
            final Color normalColor) {
        this.owner = owner;
        this.selectedColor = selectedColor;
        this.normalColor = normalColor;
    }

    @Override
    public void colorIt(final Component comp, final boolean seleccion, final int row, final int col) {
        comp.setForeground(Color.black);
        if (seleccion) {
            comp.setBackground(selectedColor);
        } else {
            comp.setBackground(normalColor);
        }
    }

}
