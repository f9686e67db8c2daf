/*
 * Upper-cases each typed character in place, so text typed into the listened component goes in
 * capitalised.
 */
package com.belnovio.cofac.dialogs;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class UpperCaseTextKeyAdapter extends KeyAdapter {

  final DownloadTypeDialog2 owner;

  UpperCaseTextKeyAdapter(DownloadTypeDialog2 owner) {
    this.owner = owner;
  }

  @Override
  public void keyTyped(KeyEvent e) {
    // Non-letters are returned unchanged by Character.toUpperCase.
    e.setKeyChar(Character.toUpperCase(e.getKeyChar()));
  }

}
