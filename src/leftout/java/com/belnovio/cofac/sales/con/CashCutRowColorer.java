/*
 * Colours the cells of the cash-cut table. Column 14's text follows the sign of the row's
 * difference, and the background alternates between two colours by row parity.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.dto.empresa.ventas.VentaCajaDto;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.AlternateRowColorer;
import com.belnovio.swing.table.PojoTable;

import java.awt.Color;
import java.awt.Component;

class CashCutRowColorer extends AlternateRowColorer {

  final CashCutReportPanel owner;
  final PojoTable table;
  final Color evenRowColor;
  final Color oddRowColor;

  CashCutRowColorer(final CashCutReportPanel owner, final PojoTable table, final Color evenRowColor, final Color oddRowColor) {
    super();
    this.owner = owner;
    this.table = table;
    this.evenRowColor = evenRowColor;
    this.oddRowColor = oddRowColor;
  }

  public void colorIt(final Component lbl, final boolean isSelected, final int row, final int col) {
    final VentaCajaDto venta = (VentaCajaDto) table.getPojoModel().getPojo(row);
    // A negative difference gives red text, a positive one blue. Zero, or any other column, stays
    // black.
    if ((col == 14) && NumericUtils.ltZero(venta.getDiferencia())) {
      lbl.setForeground(Color.red);
    } else if ((col == 14) && NumericUtils.gtZero(venta.getDiferencia())) {
      lbl.setForeground(Color.blue);
    } else {
      lbl.setForeground(Color.black);
    }
    // Selected rows only switch the text to white and keep their selection background. Unselected
    // rows get evenRowColor on even indexes (0, 2, ...) and oddRowColor on odd ones.
    if (isSelected) {
      lbl.setForeground(Color.white);
    } else if (row % 2 == 0) {
      lbl.setBackground(evenRowColor);
    } else {
      lbl.setBackground(oddRowColor);
    }
  }
}
