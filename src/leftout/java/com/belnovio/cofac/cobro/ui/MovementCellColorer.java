/*
 * Colours unselected cells of the editor's movements table row by row, based on that row's
 * PolizaMovimientoDto. Rows with a non-zero cargo get the charge background and the rest get the
 * plain one, both with black text. Column 2 turns red when the movement's ledger account id is 0.
 * Selected cells are not changed.
 */
package com.belnovio.cofac.cobro.ui;

import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class MovementCellColorer implements PojoTableCellColorer {

    final Color chargeColor;
    final Color plainColor;
    final PolizaEditor owner;

    MovementCellColorer(PolizaEditor owner, Color chargeColor, Color plainColor) {
        this.owner = owner;
        this.chargeColor = chargeColor;
        this.plainColor = plainColor;
    }

    public void colorIt(Component c, boolean isSelected, int row, int column) {
        if (!isSelected) {
            PolizaMovimientoDto pojo = (PolizaMovimientoDto) owner.movimientosTable.getPojoModel().getPojo(row);
            if (!NumericUtils.eqZero(pojo.getCargo())) {
                c.setForeground(Color.black);
                c.setBackground(this.chargeColor);
            } else {
                c.setForeground(Color.black);
                c.setBackground(this.plainColor);
            }

            // Highlight movements without an assigned ledger account
            if (pojo.getCuentaContableId() == 0 && column == 2) {
                c.setForeground(Color.red);
            }

        }
    }
}
