/*
 * Colors unselected cells of the pagos table from the CobroPagoConciliador of their row:
 * associated rows take associatedColor as foreground and the rest red, and rows whose CFDI status
 * is exactly "Cancelado" take cancelledColor as background instead of defaultColor.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.support.CobroPagoConciliador;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

/**
 * Colors the rows of the cobros table of PagoConciliacionPanel, as PagoRowColorer does for the CFDI
 * table.
 */
class AsociacionCellColorer implements PojoTableCellColorer {
    final PagoConciliacionPanel owner;
    final Color associatedColor;
    final Color cancelledColor;
    final Color defaultColor;

    AsociacionCellColorer(PagoConciliacionPanel owner, Color associatedColor, Color cancelledColor, Color defaultColor) {
        this.owner = owner;
        this.associatedColor = associatedColor;
        this.cancelledColor = cancelledColor;
        this.defaultColor = defaultColor;
    }

    public void colorIt(final Component cell, boolean isSelected, int rowIndex, int colIndex) {
        if (isSelected) {
            // Selected cells keep the table's selection colors.
            return;
        }
        // The row is read from the owner's pagosTable model at the index the colorer receives.
        CobroPagoConciliador model = (CobroPagoConciliador) owner.pagosTable.getPojoModel().getPojo(rowIndex);
        cell.setForeground(model.isAsociado() ? associatedColor : Color.red);
        cell.setBackground("Cancelado".equals(model.getCfdiStatus()) ? cancelledColor : defaultColor);
    }
}
