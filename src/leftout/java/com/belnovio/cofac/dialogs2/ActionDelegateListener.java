/*
 * Forwards every action event to the owning OptionsDialog, which recomputes its enabled states;
 * the event's contents are ignored.
 */
package com.belnovio.cofac.dialogs2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionDelegateListener implements ActionListener {
  final OptionsDialog owner;

  ActionDelegateListener(OptionsDialog owner) {
    this.owner = owner;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    owner.updateEnabledStates();
  }
}
