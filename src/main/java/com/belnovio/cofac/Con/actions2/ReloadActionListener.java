/*
 * ActionListener that makes the owning PayrollSettingsPanel reload its periods each time it fires.
 */
package com.belnovio.cofac.Con.actions2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ReloadActionListener implements ActionListener {

  final PayrollSettingsPanel owner;

  ReloadActionListener(PayrollSettingsPanel owner) {
    this.owner = owner;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    owner.loadPeriods();
  }
}
