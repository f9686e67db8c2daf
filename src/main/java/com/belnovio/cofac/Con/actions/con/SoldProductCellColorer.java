/*
 * Per-cell colouring for the sold-products table that uses the row's sale status and row parity.
 * Status colours take precedence over stripes, and every unselected cell gets a black foreground.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.ventas.support.ProductoVentaConsultaDto;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class SoldProductCellColorer implements PojoTableCellColorer {

    final Color pendingColor;
    final Color cancelledColor;
    final Color evenRowColor;
    final Color oddRowColor;
    final SoldProductsConsultaPanel panel;

    SoldProductCellColorer(SoldProductsConsultaPanel panel, Color pendingColor, Color cancelledColor, Color evenRowColor, Color oddRowColor) {
        this.panel = panel;
        this.pendingColor = pendingColor;
        this.cancelledColor = cancelledColor;
        this.evenRowColor = evenRowColor;
        this.oddRowColor = oddRowColor;
    }

    @Override
    public void colorIt(Component component, boolean isSelected, int row, int column) {
        // Selected cells are left untouched so the table's own selection colours show.
        if (isSelected) {
            return;
        }
        // The renderer's row index is used directly as the index into the pojo model.
        ProductoVentaConsultaDto dto = (ProductoVentaConsultaDto) panel.getTable().getPojoModel().getPojo(row);
        // Status wins over striping: a "Pendiente" sale in row 4 gets pendingColor, not
        // evenRowColor.
        if ("Pendiente".equals(dto.getVentaStatus())) {
            component.setForeground(Color.black);
            component.setBackground(pendingColor);
        } else if ("Cancelada".equals(dto.getVentaStatus())) {
            component.setForeground(Color.black);
            component.setBackground(cancelledColor);
        } else if (row % 2 == 0) {
            component.setForeground(Color.black);
            component.setBackground(evenRowColor);
        } else {
            component.setForeground(Color.black);
            component.setBackground(oddRowColor);
        }
    }
}
