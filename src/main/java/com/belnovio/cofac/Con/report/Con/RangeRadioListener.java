/*
 * Action listener that makes its BalanceReportPanel owner rebuild the end-month choices; that
 * panel attaches it to its start-month combo.
 */
package com.belnovio.cofac.Con.report.Con;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RangeRadioListener implements ActionListener {

  final BalanceReportPanel owner;

  RangeRadioListener(final BalanceReportPanel on) {
    this.owner = on;
  }

  @Override
  public void actionPerformed(ActionEvent actionevent) {
    this.owner.reloadMonthOptions();
  }
}
