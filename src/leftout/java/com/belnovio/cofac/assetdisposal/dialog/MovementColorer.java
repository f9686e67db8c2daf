/*
 * Colors the cells of PolizaPanel's movements table by row type: a movement with a non-zero cargo
 * gets the debit color and any other gets the credit color, both with black text.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class MovementColorer implements PojoTableCellColorer {

    final Color debitColor;

    final Color creditColor;

    final PolizaPanel owner;

    MovementColorer(final PolizaPanel owner, final Color debitColor, final Color creditColor) {
        this.owner = owner;
        this.debitColor = debitColor;
        this.creditColor = creditColor;
    }

    @Override
    public void colorIt(final Component comp, final boolean isSelected, final int row, final int column) {
        // Selected cells keep the table's own selection colors.
        if (isSelected) {
            return;
        }
        // The dto is fetched from the pojo model by the row index, and every cell of a row gets
        // the same colors: cargo 150 gives debitColor, cargo 0 gives creditColor.
        final PolizaMovimientoDto dto = (PolizaMovimientoDto) owner.movimientosTable
                .getPojoModel().getPojo(row);
        if (!NumericUtils.eqZero(dto.getCargo())) {
            comp.setForeground(Color.black);
            comp.setBackground(debitColor);
        } else {
            comp.setForeground(Color.black);
            comp.setBackground(creditColor);
        }
    }
}
