/*
 * Colorer for InventoryEntryDialog's table that always sets black text and picks each cell's
 * background by column. Columns 0 to 5 get normalColor and later columns get otherColor. The
 * exception is column 11 for a perishable product with no expiry date, which gets
 * sinCaducidadColor.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.inventarios.support.ProductoMovimientoPartidaEgresoDto;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class PerishableRowColorer implements PojoTableCellColorer {

    final Color sinCaducidadColor;
    final Color normalColor;
    final Color otherColor;
    final InventoryEntryDialog parent;

    PerishableRowColorer(InventoryEntryDialog parent ,Color sinCaducidadColor, Color normalColor, Color otherColor) {
        this.parent = parent;
        this.sinCaducidadColor = sinCaducidadColor;
        this.normalColor = normalColor;
        this.otherColor = otherColor;
    }

    public void colorIt(Component cell, boolean isGrayed, int row, int col) {
        if (isGrayed) {
            return;
        } else {
            cell.setForeground(Color.black);
            // Only column 11 reads the row's data. A perishable item with a null caducidad turns
            // that cell sinCaducidadColor; a perishable item with a date, or a non-perishable one,
            // falls through to otherColor.
            if (col == 11) {
                ProductoMovimientoPartidaEgresoDto partida = (ProductoMovimientoPartidaEgresoDto) parent.table.getPojoModel().getPojo(row);
                if (partida.isProductoPerecedero()) {
                    if (partida.getProductoCaducidad() == null) {
                        cell.setBackground(sinCaducidadColor);
                        return;
                    }
                }
            }
            // For example, column 3 gets normalColor and column 6 gets otherColor.
            cell.setBackground(col <= 5 ? normalColor : otherColor);
        }
    }
}
