/*
 * Colours unselected cells of the receivables table by each row's account status. The chosen
 * background comes from colours passed in at construction. Rows whose status matches none of the
 * named cases fall back to alternating even and odd row colours.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class EstatusColorer implements PojoTableCellColorer {

    /**
     * The panel is stored, but colorIt reads rows only through table.
     */
    final ReceivablesPanel panel;
    final PojoTable table;
    final Color descontarColor,  porCobrarColor,  canceladaColor,  evenRowColor,  oddRowColor;

    EstatusColorer(ReceivablesPanel panel, PojoTable table, Color descontarColor, Color porCobrarColor, Color canceladaColor, Color evenRowColor, Color oddRowColor) {
        this.panel = panel;
        this.table = table;
        this.descontarColor = descontarColor;
        this.porCobrarColor = porCobrarColor;
        this.canceladaColor = canceladaColor;
        this.evenRowColor = evenRowColor;
        this.oddRowColor = oddRowColor;
    }

    public void colorIt(Component component, boolean selected, int row, int column) {
        // Selected cells return before any colour is set, so they keep whatever colours the caller
        // already applied.
        if (selected) {
            return;
        }

        // The view row index is used directly on the pojo model. The cast assumes every row holds
        // a CuentaPorCobrarDto.
        CuentaPorCobrarDto dto = (CuentaPorCobrarDto) table.getPojoModel().getPojo(row);

        // Every unselected cell gets black text, whatever its status.
        component.setForeground(Color.black);

        if ("Por Descontar".equals(dto.getStatus())) {
            component.setBackground(descontarColor);
        } else if ("Por Cobrar".equals(dto.getStatus()) || "Abonada".equals(dto.getStatus())) {
            component.setBackground(porCobrarColor);
        } else if ("Cancelada".equals(dto.getStatus())) {
            component.setBackground(canceladaColor);
        } else {
            // For example, row 4 gets evenRowColor and row 5 gets oddRowColor.
            if (row % 2 == 0) {
                component.setBackground(evenRowColor);
            } else {
                component.setBackground(oddRowColor);
            }
        }
    }
}
