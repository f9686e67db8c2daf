/*
 * Colours unselected rows of the pending-delivery table. Rows whose diff is zero get alternating
 * even and odd backgrounds, and rows with a non-zero diff get the highlight colour.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.inventarios.ProductoMovimientoVirtualDto;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.PojoTable;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class DeliveryRowColorer implements PojoTableCellColorer {

  final PendingDeliveryReport report;
  final PojoTable table;
  final Color evenRowColor;
  final Color oddRowColor;
  final Color diffRowColor;

  DeliveryRowColorer(PendingDeliveryReport parent, final PojoTable table, final Color evenRowColor,
      final Color oddRowColor, final Color diffRowColor) {
    this.report = parent;
    this.table = table;
    this.evenRowColor = evenRowColor;
    this.oddRowColor = oddRowColor;
    this.diffRowColor = diffRowColor;
  }

  @Override
  public void colorIt(Component component, boolean sel, int row, int ignoredCol) {
    // Selected cells keep the table's own selection colours.
    if (sel)
      return;

    // The row is looked up in the pojo model, so each row is expected to hold a
    // ProductoMovimientoVirtualDto.
    ProductoMovimientoVirtualDto dto = (ProductoMovimientoVirtualDto)
        table.getPojoModel().getPojo(row);

    component.setForeground(Color.black);

    // For example, with zero diff, row 4 gets evenRowColor and row 5 gets oddRowColor, while any
    // row with a non-zero diff gets diffRowColor whatever its parity.
    if (NumericUtils.eqZero(dto.getDiff()))
      component.setBackground(row % 2 == 0 ? evenRowColor : oddRowColor);
    else
      component.setBackground(diffRowColor);
  }
}
