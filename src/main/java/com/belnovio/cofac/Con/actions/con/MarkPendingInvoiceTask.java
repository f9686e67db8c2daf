/*
 * Runnable that puts the invoice report into its pending-invoice state: red status text, the four
 * fiscal fields editable, the serie/folio field cleared, and then an "actualizar" change fired
 * from true to false.
 */
package com.belnovio.cofac.Con.actions.con;

import java.awt.Color;

class MarkPendingInvoiceTask implements Runnable {
  MarkPendingInvoiceTask(InvoiceAndPrintTask panel) {
    this.panel = panel;
  }

  @Override
  public void run() {
    panel.report.statusLabel.setForeground(Color.red);
    panel.report.statusLabel.
        setText("Pendiente de ser facturado");
    panel.report.rfcField.setEnabled(true);
    panel.report.fiscalAddressCombo.setEnabled(true);
    panel.report.cfdiUseCombo.setEnabled(true);
    panel.report.paymentFormCombo.setEnabled(true);
    panel.report.serieFolioField.setText(null);
    panel.report.fireBooleanChange("actualizar",true,false);
  }
  final InvoiceAndPrintTask panel;
}
