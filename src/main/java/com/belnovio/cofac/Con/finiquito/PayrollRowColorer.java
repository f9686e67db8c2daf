/*
 * Cell colorer for the perception consultation table. Unselected cells get black text and a
 * background chosen from the row's CFDI status: pending and canceled rows get their own colors,
 * and all other rows alternate between even and odd colors.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.empresa.nominas.support.PercepcionConsultaDto;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class PayrollRowColorer implements PojoTableCellColorer {
  final Color pendingColor;
  final Color canceledColor;
  final Color evenRowColor;
  final Color oddRowColor;
  final PercepcionConsultaPanel parent;

  PayrollRowColorer(PercepcionConsultaPanel parent, Color colorPending, Color colorCanceled, Color colorEvenRow, Color colorOddRow) {
    this.parent = parent;
    this.pendingColor = colorPending;
    this.canceledColor = colorCanceled;
    this.evenRowColor = colorEvenRow;
    this.oddRowColor = colorOddRow;
  }

  public void colorIt(Component rendererComponent, boolean isSelected, int row, int column) {
    // Returning early leaves selected cells with the renderer's own selection colors.
    if (isSelected)
      return;
    PercepcionConsultaDto dto = parent.getTable().getPojoModel().getPojo(row);
    // Statuses are compared by exact string, so a null or any other status falls through to the
    // alternating colors.
    if ("Pendiente".equals(dto.getIngresoStatus())) {
      rendererComponent.setForeground(Color.black);
      rendererComponent.setBackground(pendingColor);
    } else if ("Cancelado".equals(dto.getIngresoStatus())) {
      rendererComponent.setForeground(Color.black);
      rendererComponent.setBackground(canceledColor);
    } else {
      // Example: rows 0 and 2 get the even color and row 1 gets the odd color.
      if (row % 2 == 0) {
        rendererComponent.setForeground(Color.black);
        rendererComponent.setBackground(evenRowColor);
      } else {
        rendererComponent.setForeground(Color.black);
        rendererComponent.setBackground(oddRowColor);
      }
    }
  }
}
