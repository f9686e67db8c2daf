/*
 * Replaces the character of each key-typed event with its upper-case form, so later handling of
 * that event sees the capital letter.
 */
package com.belnovio.cofac.dialogs2;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class UppercaseKeyListener extends KeyAdapter {
  final DownloadTypeDialog owner;

  UppercaseKeyListener(DownloadTypeDialog owner) {
    this.owner = owner;
  }

  @Override
  public void keyTyped(KeyEvent e) {
    e.setKeyChar(Character.toUpperCase(e.getKeyChar()));
  }
}
