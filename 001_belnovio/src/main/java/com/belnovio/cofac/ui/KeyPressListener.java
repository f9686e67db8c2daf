package com.belnovio.cofac.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Routes key presses through AccountSelectorPanel's static handler for its owner.
 */
class KeyPressListener extends KeyAdapter {

  final AccountSelectorPanel owner;

  KeyPressListener(AccountSelectorPanel owner) {
    this.owner = owner;
  }

  public void keyPressed(KeyEvent e) {
    AccountSelectorPanel.handleKeyPressed(this.owner, e);
  }
}
