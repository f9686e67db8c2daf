/*
 * Colors the text in IngresoCajaDialog's receivables table to compare each account's amount to pay
 * with its pending balance.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Component;

class CuentaSaldoColorer implements PojoTableCellColorer {

    final IngresoCajaDialog owner;

    CuentaSaldoColorer(IngresoCajaDialog owner) {
        this.owner = owner;
    }

    public void colorIt(Component cell, boolean isGrayed, int row, int col) {
        if (isGrayed) {
            return;
        }
        CuentaPorCobrarDto prod = (CuentaPorCobrarDto) owner.cuentasTable.getPojoModel().getPojo(row);
        // Column 4 is the Monto a Pagar (saldoMxn) column. With saldo 100, an amount of 120 turns
        // red and 80 turns blue. A zero amount, and every other column, stays black.
        if (col == 4 && !NumericUtils.eqZero(prod.getSaldoMxn())) {
            if (NumericUtils.gt(prod.getSaldoMxn(), prod.getSaldo())) {
                cell.setForeground(java.awt.Color.RED);
            } else {
                cell.setForeground(java.awt.Color.BLUE);
            }
        } else {
            cell.setForeground(java.awt.Color.BLACK);
        }
    }
}
