/*
 * Sends every action event to EditDialog.editSelected, so any attached control acts on whatever
 * row is currently selected.
 */
package com.belnovio.cofac.dialogs2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EditActionListener implements ActionListener {
  final EditDialog owner;

  EditActionListener(EditDialog owner) {
    this.owner = owner;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    owner.editSelected();
  }
}
