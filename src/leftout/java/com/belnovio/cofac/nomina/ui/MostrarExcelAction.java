/*
 * Action labelled "Mostrar en Excel" that asks its PayrollCalculationPanel to open the calculation
 * exported to Excel. It sets no enable rule of its own.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class MostrarExcelAction extends DefaultAction {

  final PayrollCalculationPanel owner;

  MostrarExcelAction(PayrollCalculationPanel _panel) {
    this.owner = _panel;
    super();
  }

  protected void init() {
    putValue(NAME, "Mostrar en Excel");
    putValue(SHORT_DESCRIPTION, "Muestra el cálculo exportado a excel");
    putValue(SMALL_ICON,
        ResourceUtils.getImage("com/famfamfam/silk/page_white_excel.png"));
  }

  protected void doAction(ActionEvent e) {
    owner.abrirExcel();
  }
}
