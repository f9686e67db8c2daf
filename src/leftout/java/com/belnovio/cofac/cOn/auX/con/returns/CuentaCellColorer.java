/*
 * Colors the amount-to-pay column (index 4) of the receivables table: red when a row's amount to
 * pay is above its saldo, blue when it is a nonzero amount within the saldo, and black for zero
 * amounts and every other column. Selected cells keep the table's selection colors.
 */
package com.belnovio.cofac.cOn.auX.con.returns;

import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class CuentaCellColorer implements PojoTableCellColorer {

    final IngresoCajaDialog dialog;

    public void colorIt(Component component, boolean isSelected, int row, int col) {
        if (isSelected) {
            return;
        }
        CuentaPorCobrarDto cuenta = (CuentaPorCobrarDto) dialog.cuentasTable.getPojoModel().getPojo(row);
        if (col == 4 && !NumericUtils.eqZero(cuenta.getSaldoMxn())) {
            if (NumericUtils.gt(cuenta.getSaldoMxn(), cuenta.getSaldo())) {
                component.setForeground(Color.RED);
            } else {
                component.setForeground(Color.BLUE);
            }
        } else {
            component.setForeground(Color.BLACK);
        }
    }

    CuentaCellColorer(IngresoCajaDialog dialog) {
        this.dialog = dialog;
    }
}
