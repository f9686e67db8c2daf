/*
 * Colors the cells of the received-payments reconciliation table row by row. Associated entries
 * get the associated foreground and all others get red. A CFDI status of "Cancelado" switches the
 * background to the cancelled color; any other status gets the default color.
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
class ConciliadorRowColorer implements PojoTableCellColorer {
    final ConciliacionRecibidosPanel owner;
    final Color associatedColor;
    final Color cancelledColor;
    final Color defaultColor;

    ConciliadorRowColorer(ConciliacionRecibidosPanel owner, Color associatedColor, Color cancelledColor,
                          Color defaultColor) {
        this.owner = owner;
        this.associatedColor = associatedColor;
        this.cancelledColor = cancelledColor;
        this.defaultColor = defaultColor;
    }

    public void colorIt(final Component cell, boolean isSelected, int rowIndex, int colIndex) {
        // Selected cells keep the table's selection colors; nothing is changed for them.
        if (isSelected) {
            return;
        }
        // rowIndex is used directly against the pojo model of tablaPagosRealizados, so it has to
        // be a row index of that model.
        CobroPagoConciliador model = (CobroPagoConciliador) owner.tablaPagosRealizados.getPojoModel().getPojo(
                rowIndex);
        if (model.isAsociado()) {
            cell.setForeground(associatedColor);
        } else {
            cell.setForeground(Color.red);
        }
        String status;
        status = model.getCfdiStatus();
        cell.setBackground("Cancelado".equals(status) ? cancelledColor : defaultColor);
    }
}
