package com.belnovio.cofac.Con.config.forms;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Rebuilds the folio example after every key release in the positions field, so validation errors
 * appear while typing.
 */
class FolioPositionKeyListener extends KeyAdapter {
  final FolioConfigDialog owner;

  FolioPositionKeyListener(final FolioConfigDialog owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void keyReleased(final KeyEvent e) {
    this.owner.updateExample();
  }
}
