/*
 * Routes any action event to EditDialog.handleCancel, so each attached button or binding triggers
 * the same cancel handling.
 */
package com.belnovio.cofac.dialogs2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DelegatingCancelListener implements ActionListener {
  final EditDialog owner;

  DelegatingCancelListener(EditDialog owner) {
    this.owner = owner;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    owner.handleCancel();
  }
}
