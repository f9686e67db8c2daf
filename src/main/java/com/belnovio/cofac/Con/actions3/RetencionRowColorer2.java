/*
 * Colours unselected rows of the retention-payment table by the status of each row's
 * RetencionPagoEmitidoDto: Pendiente rows get the normal colour, Cancelado rows the cancelled
 * colour, and any other status alternates between the even and odd row colours. Every branch that
 * colours a row sets black text.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.cfdi.retencionpago.RetencionPagoEmitidoDto;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class RetencionRowColorer2 implements PojoTableCellColorer {
    RetencionRowColorer2(RetencionPagoEmitidasPanel owner1, PojoTable table, Color normalColor, Color cancelledColor, Color evenRowColor, Color oddRowColor) {
        this.owner = owner1;
        this.table = table;
        this.normalColor = normalColor;
        this.cancelledColor = cancelledColor;
        this.evenRowColor = evenRowColor;
        this.oddRowColor = oddRowColor;
    }

    @Override
    public void colorIt(Component component, boolean rowSelected, int row, int column) {
        // Selected rows are left untouched, keeping whatever colours the renderer already applied.
        if (rowSelected) {
            return;
        }
        // The row index is passed straight to the table's pojo model to fetch the row's record.
        final RetencionPagoEmitidoDto pojo = (RetencionPagoEmitidoDto) this.table.getPojoModel().getPojo(row);
        if ("Pendiente".equals(pojo.getStatus())) {
            component.setForeground(Color.black);
            component.setBackground(this.normalColor);
        } else if ("Cancelado".equals(pojo.getStatus())) {
            component.setForeground(Color.black);
            component.setBackground(this.cancelledColor);
        } else {
            // Striping by parity: row 4 gets evenRowColor and row 7 gets oddRowColor.
            if (row % 2 == 0) {
                component.setForeground(Color.black);
                component.setBackground(this.evenRowColor);
            } else {
                component.setForeground(Color.black);
                component.setBackground(this.oddRowColor);
            }
        }
    }

    final RetencionPagoEmitidasPanel owner;
    final PojoTable table;
    private final Color normalColor;
    private final Color cancelledColor;
    private final Color evenRowColor;
    private final Color oddRowColor;
}
