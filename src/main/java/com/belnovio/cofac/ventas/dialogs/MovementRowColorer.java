/*
 * Cell colorer that paints every unselected cell of the movement table black on the single colour
 * it was given, without looking at row, column or owner; selected cells keep their selection
 * colours.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class MovementRowColorer implements PojoTableCellColorer {

  final Color rowColor;
  final MovementInventoryDialog owner;

  MovementRowColorer(final MovementInventoryDialog owner, final Color color) {
    this.owner = owner;
    rowColor = color;
  }

  @Override
  public void colorIt(final Component c, final boolean isSelected, final int row, final int column) {
    if (isSelected) {
      return;
    }
    c.setForeground(Color.black);
    c.setBackground(rowColor);
  }
}
