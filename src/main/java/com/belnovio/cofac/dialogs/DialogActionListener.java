/*
 * Calls updateFieldStates on its DownloadTypeDialog for every action event it receives.
 */
package com.belnovio.cofac.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogActionListener implements ActionListener {
  final DownloadTypeDialog owner;

  DialogActionListener(DownloadTypeDialog owner) {
    this.owner = owner;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    owner.updateFieldStates();
  }
}
