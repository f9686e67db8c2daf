/*
 * Cell colourer for a table of EgresoDto rows that picks each cell's background from the row's
 * status and always uses black text. "Vigente" rows alternate between the even and odd colours.
 * "Pendiente", "Cancelado", "En Proceso" and "Invalido" each get the colour passed to the
 * constructor. Selected cells are left alone, so the selection colours show.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

@SuppressWarnings("all")
class EgresoStatusColorer implements PojoTableCellColorer {

    final PojoTable table;

    final Color evenRowColor;
    final Color oddRowColor;
    final Color pendingColor;
    final Color cancelledColor;
    final Color inProcessColor;
    final Color invalidColor;

    final ReceivedCfdis owner;

    EgresoStatusColorer(ReceivedCfdis outer, PojoTable table, Color evenRowColor, Color oddRowColor, Color pendingColor, Color cancelledColor, Color inProcessColor, Color invalidColor) {
        this.owner = outer;
        this.table = table;
        this.evenRowColor = evenRowColor;
        this.oddRowColor = oddRowColor;
        this.pendingColor = pendingColor;
        this.cancelledColor = cancelledColor;
        this.inProcessColor = inProcessColor;
        this.invalidColor = invalidColor;
    }

    @Override
    public void colorIt(Component c, boolean isSelected, int row, int column) {
        if (isSelected) {
            return;
        }
        // The view row index is used directly as the pojo model index.
        EgresoDto pojo = (EgresoDto) this.table.getPojoModel().getPojo(row);
        // Status matching is exact and case-sensitive; a status matching none of the five,
        // including null, leaves the cell's colours unchanged.
        if ("Vigente".equals(pojo.getStatus())) {
            // Striping counts every row, not just Vigente ones: rows 0 and 2 both get the even
            // colour even if row 1 is Pendiente.
            if (row % 2 == 0) {
                c.setForeground(Color.black);
                c.setBackground(this.evenRowColor);
            } else {
                c.setForeground(Color.black);
                c.setBackground(this.oddRowColor);
            }
        } else if ("Pendiente".equals(pojo.getStatus())) {
            c.setForeground(Color.black);
            c.setBackground(pendingColor);
        } else if ("Cancelado".equals(pojo.getStatus())) {
            c.setForeground(Color.black);
            c.setBackground(cancelledColor);
        } else if("En Proceso".equals(pojo.getStatus())){
            c.setForeground(Color.black);
            c.setBackground(inProcessColor);
        } else if ("Invalido".equals(pojo.getStatus())){
            c.setForeground(Color.black);
            c.setBackground(invalidColor);
        }
    }
}
