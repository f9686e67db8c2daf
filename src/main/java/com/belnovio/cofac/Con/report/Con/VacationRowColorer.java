package com.belnovio.cofac.Con.report.Con;

import com.belnovio.cofac.dto.empresa.nominas.support.VacacionesReporteSupport;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.swing.table.model.PojoTableCellColorer;

import java.awt.Color;
import java.awt.Component;

class VacationRowColorer implements PojoTableCellColorer {

  final Color normalColor;
  final Color bajaColor;
  final Color completeColor;
  final Color pendingColor;
  final VacacionesReportPanel owner;

  VacationRowColorer(final VacacionesReportPanel om, final Color normal, final Color baja, final Color complete, final Color pending) {
    super();
    this.owner = om;
    this.normalColor = normal;
    this.bajaColor = baja;
    this.completeColor = complete;
    this.pendingColor = pending;
  }

  /**
   * @param selectedRow  The row being colored
   * @param selectedCol  The column being colored
   * @param isSelected if the row is selected
   * @see PojoTableCellColorer#colorIt(Component, boolean, int, int)
   */
  public void colorIt(Component component, boolean isSelected, int selectedRow, int selectedCol) {
    // Selected rows keep the colour they already have.
    if (isSelected) {
      return; // Retain the current color
    }
    VacacionesReporteSupport vacacionesPojo = this.owner.reportTable.getPojoModel().getPojo(selectedRow);
    Color colorActual = this.normalColor;
    // Status "Baja" overrides every column. Columns 14 to 17 check pending vacation days, and
    // columns above 17 check pending prima days, both only when diasAnio is set. Every other cell
    // uses normalColor.
    if ("Baja".equals(vacacionesPojo.getStatus())) {
      colorActual = this.bajaColor;
    } else if (selectedCol >= 14 && selectedCol <= 17 && vacacionesPojo.getDiasAnio() != null) {
      if (NumericUtils.eqZero(vacacionesPojo.getDiasVacacionesPendientes())) {
        colorActual = this.completeColor; // Ya se gastaron todos los días
      } else if (!vacacionesPojo.getDiasAnio().equals(vacacionesPojo.getDiasAnioTranscurridos())) {
        colorActual = this.pendingColor; // Todavía no aplican las vacaciones de este año
      } else {
        // Red marks days still pending once diasAnio equals diasAnioTranscurridos.
        colorActual = Color.red;
      }
    } else if (selectedCol > 17 && vacacionesPojo.getDiasAnio() != null) {
      if (NumericUtils.eqZero(vacacionesPojo.getDiasPrimaPendientes())) {
        colorActual = this.completeColor; // Ya se gastaron todos los días
      } else if (!vacacionesPojo.getDiasAnio().equals(vacacionesPojo.getDiasAnioTranscurridos())) {
        colorActual = this.pendingColor; // Todavía no aplican las vacaciones de este año
      } else {
        colorActual = Color.red;
      }
    }
    // Only the foreground changes; the background is left as it is.
    component.setForeground(colorActual);
  }
}
