/*
 * Runnable that shows an information dialog, parented to the report's window, confirming the CFDI
 * was sent. Being a Runnable, it can be queued onto the Swing event thread.
 */
package com.belnovio.cofac.Con.actions.con;

import javax.swing.JOptionPane;

class ShowCfdiSentMessage
    implements Runnable {
  ShowCfdiSentMessage(InvoiceAndPrintTask panel) {
    this.panel = panel;
  }

  @Override
  public void run() {
    JOptionPane.showMessageDialog(panel.report.getWindow(),
                                  "CFDI enviado exitosamente",
                                  "Reenvio de CFDI",
                                  JOptionPane.INFORMATION_MESSAGE);
  }
  final InvoiceAndPrintTask panel;
}
