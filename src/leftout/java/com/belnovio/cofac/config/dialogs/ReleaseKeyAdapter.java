/*
 * Calls refreshState on the owning ConfigView after each key release, whatever key was released.
 */
package com.belnovio.cofac.config.dialogs;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class ReleaseKeyAdapter extends KeyAdapter {

  final ConfigView owner;

  ReleaseKeyAdapter(ConfigView owner) {
    this.owner = owner;
  }

  @Override
  public void keyReleased(KeyEvent e) {
    owner.refreshState();
  }
}
