/*
 * Listener that reloads the owning PayrollSettingsPanel's periods each time a component it is
 * attached to fires an action.
 */
package com.belnovio.cofac.articulo69;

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
