/*
 * Listener that reacts to any action event by asking its PrintCutDialog owner to sync its
 * checkboxes.
 */
package com.belnovio.cofac.ventas.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionForwarder implements ActionListener {
  final PrintCutDialog owner;

  ActionForwarder(PrintCutDialog owner) {
    this.owner = owner;
  }

  @Override
  public void actionPerformed(ActionEvent evt) {
    this.owner.syncCheckboxes();
  }
}
