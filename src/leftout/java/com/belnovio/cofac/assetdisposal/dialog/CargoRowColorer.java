/*
 * Table cell colorer that paints every unselected row in black text, on one background when its
 * movement has a non-zero cargo and on another otherwise.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import com.belnovio.cofac.dto.empresa.contabilidad.PolizaMovimientoDto;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class CargoRowColorer implements PojoTableCellColorer {

    final Color cargoColor;
    final Color plainColor;
    final PolizaViewDialog owner;

    CargoRowColorer(PolizaViewDialog owner, Color cargo, Color plain) {
        this.owner = owner;
        this.cargoColor = cargo;
        this.plainColor = plain;
    }

    @Override
    public void colorIt(Component c, boolean isSelected, int row, int col) {
        // Selected cells are left untouched so the table's own selection colors stay visible.
        if (isSelected) {
            return;
        }
        // The row index is used directly to fetch the movement from the owner table's pojo model.
        final PolizaMovimientoDto movimiento = (PolizaMovimientoDto) owner.table.getPojoModel().getPojo(row);
        if (!NumericUtils.eqZero(movimiento.getCargo())) {
            c.setForeground(Color.black);
            c.setBackground(cargoColor);
        } else {
            c.setForeground(Color.black);
            c.setBackground(plainColor);
        }
    }

}
