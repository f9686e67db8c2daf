/*
 * Runnable that puts the invoice report into its pending-stamp state: blue status text, the four
 * fiscal fields locked, and an "actualizar" change fired from false to true.
 */
package com.belnovio.cofac.Con.actions.con;

import org.apache.commons.lang3.StringUtils;

import java.awt.Color;

class MarkPendingStampTask implements Runnable {
  MarkPendingStampTask(InvoiceAndPrintTask panel) {
    this.panel = panel;
  }

  @Override
  public void run() {
    panel.report.statusLabel.setForeground(Color.blue);
    panel.report.statusLabel.setText("Pendiente de ser timbrado");
    panel.report.rfcField.setEnabled(false);
    panel.report.fiscalAddressCombo.setEnabled(false);
    panel.report.cfdiUseCombo.setEnabled(false);
    panel.report.paymentFormCombo.setEnabled(false);
    // Shows the serie and folio joined by a slash, and a null serie becomes empty; for example,
    // serie null and folio 42 display "/42".
    panel.report.serieFolioField.setText(
        StringUtils.trimToEmpty(panel.report.income.getSerie()) + "/" +
        panel.report.income.getFolio());
    panel.report.fireBooleanChange("actualizar",false,true);
  }
  final InvoiceAndPrintTask panel;
}
