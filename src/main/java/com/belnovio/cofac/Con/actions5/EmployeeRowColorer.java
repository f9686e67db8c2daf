/*
 * Colors unselected cells of the AsimiladosCatalog employee table by the row's status. Each gets
 * black text and one of the three backgrounds given at construction: in-process, active, or any
 * other status.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class EmployeeRowColorer
  implements PojoTableCellColorer
{
  final PojoTable table;
  final Color inProcessColor;
  final Color activeColor;
  final Color inactiveColor;
  final AsimiladosCatalog owner;
  
  EmployeeRowColorer(AsimiladosCatalog owner, PojoTable table, Color inProcessColor, Color activeColor, Color inactiveColor)
  {
    this.owner = owner;
    this.table = table;
    this.inProcessColor = inProcessColor;
    this.activeColor = activeColor;
    this.inactiveColor = inactiveColor;
  }
  
  public void colorIt(Component comp, boolean selected, int row, int column)
  {
    // Selected cells keep the table's own selection colors.
    if (selected) {
      return;
    }
    EmpleadoNominaDto dto = (EmpleadoNominaDto)this.table.getPojoModel().getPojo(row);
    comp.setForeground(Color.black);
    // The literal is on the left, so a null status is safe and, like any unknown status, gets the
    // inactive color.
    if ("En Proceso".equals(dto.getStatus())) {
      comp.setBackground(this.inProcessColor);
    } else if ("Alta".equals(dto.getStatus())) {
      comp.setBackground(this.activeColor);
    } else {
      comp.setBackground(this.inactiveColor);
    }
  }
}
