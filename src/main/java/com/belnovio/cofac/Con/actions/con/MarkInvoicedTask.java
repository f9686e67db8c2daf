/*
 * Updates the owning task's report once a CFDI is stamped. It sets the status text in black,
 * copies the UUID from the stamped XML, and then fires a boolean change so listeners can refresh.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.rest.CrearXmlCfdi;

import java.awt.Color;

/**
 * Puts the report in the stamped state: black "VENTA FACTURADA" status and the new UUID, then
 * notifies "actualizar" listeners.
 */
class MarkInvoicedTask implements Runnable {
  MarkInvoicedTask(InvoiceAndPrintTask panel, CrearXmlCfdi xml) {
    this.panel = panel;
    this.xml = xml;
  }

  @Override
  public void run() {
    panel.report.statusLabel.setForeground(Color.black);
    panel.report.statusLabel.setText("VENTA FACTURADA");
    panel.report.uuidField.setText(xml.getUuid());
    // Fired last, so listeners that read the status label or UUID field already see the new
    // values.
    panel.report.fireBooleanChange("actualizar", false, true);
  }
  final InvoiceAndPrintTask panel;
  final CrearXmlCfdi xml;
}
