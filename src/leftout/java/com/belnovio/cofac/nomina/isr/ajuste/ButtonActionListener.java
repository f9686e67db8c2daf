/*
 * Passes every action event to the owning ActionPanel's handleAction, ignoring the event's
 * contents.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ButtonActionListener implements ActionListener {
  
  final ActionPanel owner;

  ButtonActionListener(final ActionPanel owner) {
    this.owner = owner;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    owner.handleAction();
  }

}
