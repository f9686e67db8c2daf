/*
 * Paints each unselected cell of a sale table from the status of the VentaDto at that row, and
 * leaves selected cells to the table's own selection colors.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class RemisionRowColorer implements PojoTableCellColorer {
    final PojoTable table;
    final Color evenRowColor;
    final Color oddRowColor;
    final Color canceledColor;
    final Color defaultColor;
    final RemisionTicketsPanel panel;

    RemisionRowColorer(final RemisionTicketsPanel panel, final PojoTable table,
                                   final Color evenRowColor, final Color oddRowColor,
                                   final Color canceledColor, final Color defaultColor) {
        this.panel = panel;
        this.table = table;
        this.evenRowColor = evenRowColor;
        this.oddRowColor = oddRowColor;
        this.canceledColor = canceledColor;
        this.defaultColor = defaultColor;
    }

    public void colorIt(final Component cell, boolean selected, int row, int col) {
        // Selected cells keep whatever colors the table already gave them, so neither the
        // foreground nor the background is touched.
        if (selected) {
            return;
        }

        final VentaDto venta = (VentaDto) this.table.getPojoModel().getPojo(row);
        cell.setForeground(Color.black);
        if ("Vigente".equals(venta.getStatus())) {
            // Stripes follow raw row parity, not position among valid rows. Rows 0, 2 and 4 get
            // evenRowColor and rows 1, 3 and 5 get oddRowColor, even when a cancelled row sits
            // between them.
            if (row % 2 == 0) {
                cell.setBackground(this.evenRowColor);
            } else {
                cell.setBackground(this.oddRowColor);
            }
        } else if ("Cancelada".equals(venta.getStatus())) {
            cell.setBackground(this.canceledColor);
        } else {
            // Any status other than the two exact strings falls here, including null, because
            // equals is called on the literal.
            cell.setBackground(this.defaultColor);
        }
    }
}
