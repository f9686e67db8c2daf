/*
 * Lowercases each typed character in the event itself, so the target component receives the
 * lowercase letter.
 */
package com.belnovio.cofac.settings.dialogs;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class LowerCaseKeyAdapter extends KeyAdapter {
  final EmailAccountDialog2 owner;
  LowerCaseKeyAdapter(EmailAccountDialog2 owner) {
    this.owner = owner;
  }
  @Override
  public void keyTyped(KeyEvent e) {
    e.setKeyChar(Character.toLowerCase(e.getKeyChar()));
  }
}
