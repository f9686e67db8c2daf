/*
 * Action listener that, on every event, asks its AccountMovementsReport owner to refresh which
 * account fields are enabled.
 */
package com.belnovio.cofac.Con.report.Con;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FromMonthListener implements ActionListener {

  final AccountMovementsReport owner;

  FromMonthListener(final AccountMovementsReport m) {
    this.owner = m;
  }

  @Override
  public void actionPerformed(ActionEvent actionevent) {
    this.owner.updateAccountFieldsEnabled();
  }
}
