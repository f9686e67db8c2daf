/*
 * On every key release, asks the owning TaxDialog to rebuild its preview; which key was released
 * does not matter.
 */
package com.belnovio.cofac.config.dialogs;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class KeyReleaseHandler extends KeyAdapter {

  final TaxDialog owner;

  KeyReleaseHandler(TaxDialog owner) {
    this.owner = owner;
  }

  @Override
  public void keyReleased(KeyEvent e) {
    owner.updatePreview();
  }
}
