package com.belnovio.cofac.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Routes key presses to its AccountSelectorPanel's key handler.
 */
class KeyPressListener extends KeyAdapter {

  final AccountSelectorPanel owner;

  KeyPressListener(AccountSelectorPanel owner) {
    this.owner = owner;
  }

  public void keyPressed(KeyEvent e) {
    this.owner.handleKeyPressed(e);
  }
}
