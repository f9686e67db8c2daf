package com.belnovio.cofac.dialogs2;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Calls the owner's refresh each time the window becomes active.
 */
class RefreshWindowListener extends WindowAdapter {
  final RefreshableDialog owner;
  RefreshWindowListener(RefreshableDialog owner) {
    this.owner=owner;
  }
  @Override
  public void windowActivated(WindowEvent e) {
    owner.refresh();
  }
}
