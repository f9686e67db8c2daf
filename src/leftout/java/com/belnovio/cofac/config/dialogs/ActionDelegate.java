/*
 * Forwards each action event it receives to refreshState on the owning ConfigView, ignoring the
 * event's details.
 */
package com.belnovio.cofac.config.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionDelegate implements ActionListener {

  final ConfigView owner;

  ActionDelegate(ConfigView owner) {
    this.owner = owner;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    owner.refreshState();
  }
}
