package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

/**
 * Colorea los renglones distinguiendo las ventas canceladas
 * y alternando el color de fondo de los demás.
 */
class SaleStatusRowColorer implements PojoTableCellColorer {
  final PojoTable table;
  final Color cancelledColor;
  final Color evenRowColor;
  final Color oddRowColor;
  final TicketSalesPanel owner;

  /**
   * Iniciar variables
   */
  SaleStatusRowColorer(TicketSalesPanel owner, PojoTable table, Color cancelledColor, Color evenRowColor, Color oddRowColor) {
    this.owner = owner;
    this.table = table;
    this.cancelledColor = cancelledColor;
    this.evenRowColor = evenRowColor;
    this.oddRowColor = oddRowColor;
  }

  //Metodo para pintar un componente (JLabel) de la tabla
  @Override
  public void colorIt(Component c, boolean isSelected, int row, int column) {
    // Selected rows keep the renderer's own selection colours.
    if (isSelected) { //Si esta seleccionado:
      return;
    }//Distinguir las ventas canceladas
    VentaDto venta = (VentaDto) table.getPojoModel().getPojo(row);
    // Cancelled sales take priority over striping. The literal is the receiver, so a null status
    // counts as not cancelled, and the match is exact and case-sensitive.
    if ("Cancelada".equals(venta.getStatus())) {
      c.setForeground(Color.black);
      c.setBackground(cancelledColor);
    } else if (row % 2 == 0) {
      c.setForeground(Color.black);
      c.setBackground(evenRowColor);
    } else {
      c.setForeground(Color.black);
      c.setBackground(oddRowColor);
    }
  }
}
