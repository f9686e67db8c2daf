/*
 * Table cell colorer that stripes unselected rows: even indexes get evenRowColor, odd ones get
 * oddRowColor, all with black text.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class AlternatingRowColorer
    implements PojoTableCellColorer {
  AlternatingRowColorer(PriceListProductPanel editor,
                        Color evenRowColor,
                        Color oddRowColor) {
    this.editor = editor;
    this.evenRowColor = evenRowColor;
    this.oddRowColor = oddRowColor;
  }

  public void colorIt(Component c,
                      boolean isSelected,
                      int rowIndex,
                      int columnIndex) {
    // Selected cells are left untouched so the table's selection colors show; for example,
    // unselected row 3 gets oddRowColor because 3 % 2 == 1.
    if(isSelected ){
      return;
    }
    c.setForeground(Color.black);
    c.setBackground(rowIndex % 2 == 0 ? evenRowColor : oddRowColor);
  }
  final Color evenRowColor;
  final Color oddRowColor;
  final PriceListProductPanel editor;
}
