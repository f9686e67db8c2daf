/*
 * Cell colorer for the sales table that picks backgrounds by sale status. Rows still in force are
 * striped, and cancelled and other rows get fixed colors. Selected rows keep the table's default
 * selection colors.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class SaleRowColorer implements PojoTableCellColorer {
    final PojoTable table;
    final Color evenRowColor;
    final Color oddRowColor;
    final Color cancelledColor;
    final Color pendingColor;
    final RemisionTicketReport owner;

    SaleRowColorer(RemisionTicketReport owner, PojoTable table, Color evenRowColor, Color oddRowColor, Color cancelledColor, Color pendingColor) {
        this.owner = owner;
        this.table = table;
        this.evenRowColor = evenRowColor;
        this.oddRowColor = oddRowColor;
        this.cancelledColor = cancelledColor;
        this.pendingColor = pendingColor;
    }

    @Override
    public void colorIt(Component component, boolean selectedRow, int row, int column) {
        // Do nothing with the row if it is selected.
        if (selectedRow) {
            return;
        }
        // The row index is used both to fetch the sale from the pojo model and to choose the
        // stripe.
        VentaDto sale = (VentaDto) table.getPojoModel().getPojo(row);
        // The foreground is reset to black for every unselected cell, because Swing reuses
        // renderer components and colors from earlier cells would otherwise carry over.
        component.setForeground(Color.black);
        if ("Vigente".equals(sale.getStatus())) {
            // Even rows get evenRowColor and odd rows get oddRowColor, so row 4 takes the even
            // color and row 5 the odd one.
            if ((row % 2) == 0) {
                component.setBackground(evenRowColor);
            } else {
                component.setBackground(oddRowColor);
            }
        } else if ("Cancelada".equals(sale.getStatus())) {
            component.setBackground(cancelledColor);
        } else {
            component.setBackground(pendingColor);
        }
    }
}
