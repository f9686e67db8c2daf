/*
 * Adapts a button press into a call to generateSalesReport on the owning SalesReport, ignoring the
 * event details.
 */
package com.belnovio.cofac.report.export;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ReportActionListener implements ActionListener {
  final SalesReport owner;

  ReportActionListener(SalesReport owner) {
    this.owner = owner;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    owner.generateSalesReport();
  }
}
