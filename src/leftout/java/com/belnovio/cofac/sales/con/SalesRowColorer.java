/*
 * Paints the rows of the sales table. Cancelled sales get their own background, the other rows
 * alternate two colours, and all unselected text is black.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class SalesRowColorer implements PojoTableCellColorer {

  final PojoTable table;
  final Color cancelledRowColor;
  final Color evenRowColor;
  final Color oddRowColor;
  final VentaTicketPanel owner;

  SalesRowColorer(
    final VentaTicketPanel owner,
    final PojoTable table,
    final Color cancelledRowColor,
    final Color evenRowColor,
    final Color oddRowColor) {
    this.owner = owner;
    this.table = table;
    this.cancelledRowColor = cancelledRowColor;
    this.evenRowColor = evenRowColor;
    this.oddRowColor = oddRowColor;
  }

  public void colorIt(final Component lbl, final boolean isSelected,
                      final int row, final int col) {
    // Pinta el background dependiendo de seleccion, estado y fila
    if (isSelected) {// Si esta seleccionda la fila
      return;
    }
    final VentaDto factura = ((VentaDto) table.getPojoModel().getPojo(row));

    // The status "Cancelada" wins over row parity. A cancelled sale on an even or odd row still
    // gets cancelledRowColor.
    if ("Cancelada".equals(factura.getStatus())) {
      lbl.setForeground(Color.black);
      lbl.setBackground(cancelledRowColor);
    } else if (row % 2 == 0) {
      lbl.setForeground(Color.black);
      lbl.setBackground(evenRowColor);
    } else {
      lbl.setForeground(Color.black);
      lbl.setBackground(oddRowColor);
    }
  }
}
