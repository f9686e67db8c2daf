/*
 * Cell colorer for a service-order table. For every cell that is not selected, it reads that row's
 * order from the table model and picks the background from the order's status, always with black
 * text. Selected cells are left to the renderer, so the colours below never override a selection
 * highlight.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.ventas.OrdenServicioDto;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

/**
 * Colorea los renglones de las órdenes de servicio según su estado: las canceladas en rojo, las
 * terminadas alternando dos tonos de verde y las demás (abiertas) con el color por defecto.
 */
class OrderStatusColorer implements PojoTableCellColorer {
  final PojoTable table;
  final Color evenRowColor;
  final Color oddRowColor;
  final Color cancelledColor;
  final Color defaultColor;
  final OrdenServicioPanel owner;

  OrderStatusColorer(OrdenServicioPanel owner, PojoTable table, Color evenRowColor, Color oddRowColor,
      Color cancelledColor, Color defaultColor) {
    this.owner = owner;
    this.table = table;
    this.evenRowColor = evenRowColor;
    this.oddRowColor = oddRowColor;
    this.cancelledColor = cancelledColor;
    this.defaultColor = defaultColor;
  }

  @Override
  public void colorIt(Component c, boolean isSelected, int row, int column) {
    // Selected rows keep the renderer's own selection colours.
    if (isSelected) {
      return;
    }
    // The row index goes straight to the pojo model, and the object there is cast to
    // OrdenServicioDto, so the table must hold only service orders.
    OrdenServicioDto orden = (OrdenServicioDto) table.getPojoModel().getPojo(row);
    c.setForeground(Color.black);
    // The constant is placed first in each comparison, so an order with a null status falls
    // through to the default colour instead of throwing. The match is exact and case-sensitive.
    if ("Cancelada".equals(orden.getStatus())) {
      c.setBackground(cancelledColor);
    } else if ("Terminada".equals(orden.getStatus())) {
      // Row parity picks the shade. For example, finished orders on rows 4 and 5 get evenRowColor
      // and oddRowColor respectively.
      c.setBackground(row % 2 == 0 ? evenRowColor : oddRowColor);
    } else {
      c.setBackground(defaultColor);
    }
  }
}
