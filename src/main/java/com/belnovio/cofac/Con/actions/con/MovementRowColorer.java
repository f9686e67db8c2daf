/*
 * Colors every unselected row of the movements table by its movement type: rows whose tipo equals
 * "Entrada" get the entry background, and every other tipo, null included, gets the exit
 * background. Both use black text. Selected rows are left unchanged, so they keep the selection
 * colors.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoDto;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class MovementRowColorer implements PojoTableCellColorer
{
  final PojoTable table;
  final Color entryColor;
  final Color exitColor;
  final InventoryMovementPanel owner;

  MovementRowColorer(InventoryMovementPanel owner, PojoTable table, Color entryColor, Color exitColor)
  {
    this.owner = owner;
    this.table = table;
    this.entryColor = entryColor;
    this.exitColor = exitColor;
  }

  @Override
  public void colorIt(Component c, boolean isSelected, int rowIndex, int columnIndex)
  {
    if(isSelected)
      return;
    ProductoMovimientoDto dto = (ProductoMovimientoDto) table.getPojoModel().getPojo(rowIndex);
    if("Entrada".equals(dto.getTipo()))
    {
      c.setForeground(Color.black);
      c.setBackground(entryColor);
    }
    else
    {
      c.setForeground(Color.black);
      c.setBackground(exitColor);
    }
  }
}
