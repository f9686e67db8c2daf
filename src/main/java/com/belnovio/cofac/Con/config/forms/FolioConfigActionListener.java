/*
 * Forwards actions to the owning FolioConfigDialog: it re-syncs the year check boxes' enabled
 * states, then rebuilds the example folio.
 */
package com.belnovio.cofac.Con.config.forms;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FolioConfigActionListener implements ActionListener {
  final FolioConfigDialog owner;

  FolioConfigActionListener(final FolioConfigDialog owner) {
    this.owner = owner;
  }

  @Override
  public void actionPerformed(final ActionEvent event) {
    this.owner.syncYearCheckBoxes();
    this.owner.updateExample();
  }
}
