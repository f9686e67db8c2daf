/*
 * Cell colorer for the savings-fund movements table that paints unselected cells by movement type.
 * "Entrega" rows get entregaColor and every other row gets otherColor, both with black text.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.empresa.nominas.MovimientoNominaDto;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class NominaRowColorer implements PojoTableCellColorer {
  final PojoTable table;
  final Color entregaColor;
  final Color otherColor;
  final SavingsFundMovementsPanel controller;

  NominaRowColorer(SavingsFundMovementsPanel controller, PojoTable table, Color entregaColor, Color otherColor) {
    this.controller = controller;
    this.table = table;
    this.entregaColor = entregaColor;
    this.otherColor = otherColor;
  }

  @Override
  public void colorIt(Component component, boolean selected, int row, int column) {
    // Selected cells are left as they are, so the table's own selection colours stay visible.
    if (selected) return;
    // Looks up the row's pojo through the table's pojo model and casts it to MovimientoNominaDto,
    // the type this table's rows are expected to hold.
    MovimientoNominaDto dto = (MovimientoNominaDto) table.getPojoModel().getPojo(row);
    if ("Entrega".equals(dto.getTipo())) {
      component.setForeground(Color.black);
      component.setBackground(entregaColor);
    } else {
      component.setForeground(Color.black);
      component.setBackground(otherColor);
    }
  }
}
