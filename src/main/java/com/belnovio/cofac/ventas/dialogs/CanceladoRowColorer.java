/*
 * Cell colorer for the cash-box movements table that colors every cell of a row by the movement's
 * status, always with black text. It reads the movement for each row from the parent panel's table
 * model.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.ventas.VentaMovimientoDto;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class CanceladoRowColorer implements PojoTableCellColorer {

    final Color canceladoColor;
    final Color vigenteColor;

    final CashBoxMovementsPanel parent;

    CanceladoRowColorer(CashBoxMovementsPanel parent, Color canceladoColor, Color vigenteColor) {
        this.parent = parent;
        this.canceladoColor = canceladoColor;
        this.vigenteColor = vigenteColor;
    }

    public void colorIt(Component cell, boolean isGrayed, int row, int col) {
        // Grayed cells keep the colors the table already gave them.
        if (isGrayed) {
            return;
        }
        VentaMovimientoDto sale = (VentaMovimientoDto) parent.table.getPojoModel().getPojo(row);
        // The match is exact and null-tolerant, so any status other than "Cancelado", null
        // included, gets the vigente background.
        if ("Cancelado".equals(sale.getStatus())) {
            cell.setForeground(Color.black);
            cell.setBackground(canceladoColor);
        } else {
            cell.setForeground(Color.black);
            cell.setBackground(vigenteColor);
        }
    }
}
