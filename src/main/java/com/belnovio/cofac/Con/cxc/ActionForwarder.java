/*
 * Forwards every action event, whatever its content, to the owning import panel by calling its
 * updatePdvImportState.
 */
package com.belnovio.cofac.Con.cxc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionForwarder implements ActionListener {

  final ImportSettingsPanel owner;

  ActionForwarder(ImportSettingsPanel owner) {
    this.owner = owner;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    owner.updatePdvImportState();
  }
}
