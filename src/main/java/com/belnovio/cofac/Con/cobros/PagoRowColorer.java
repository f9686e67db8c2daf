/*
 * Colors the cells of the payment reconciliation panel's CFDI table. Associated entries use the
 * associated foreground and all others red. A CFDI status of "Cancelado" sets the cancelled
 * background; any other status sets the default one.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.support.CobroPagoConciliador;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

/**
 * Manejador simplificado de los renders de color.
 * <p>
 * </p>
 *
 */
class PagoRowColorer implements PojoTableCellColorer {
    final PagoConciliacionPanel owner;
    final Color associatedColor;
    final Color cancelledColor;
    final Color defaultColor;

    PagoRowColorer(PagoConciliacionPanel owner, Color associatedColor, Color cancelledColor, Color defaultColor) {
        this.owner = owner;
        this.associatedColor = associatedColor;
        this.cancelledColor = cancelledColor;
        this.defaultColor = defaultColor;
    }


    public void colorIt(final Component cell, boolean isSelected, int rowIndex, int colIndex) {
        // Selected cells are left untouched so the selection highlight stays.
        if (isSelected) {
            return;
        }
        // The row index is looked up in cfdiTable's pojo model, which ties this colorer to that
        // table.
        CobroPagoConciliador model = (CobroPagoConciliador) owner.cfdiTable.getPojoModel().getPojo(rowIndex);
        if (model.isAsociado()) {
            cell.setForeground(associatedColor);
        } else {
            cell.setForeground(Color.red);
        }
        cell.setBackground("Cancelado".equals(model.getCfdiStatus()) ? cancelledColor : defaultColor);

    }
}
