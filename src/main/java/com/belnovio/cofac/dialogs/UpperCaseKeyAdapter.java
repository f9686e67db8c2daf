/*
 * Forces every typed character to upper case before the component receiving the key event inserts
 * it.
 */
package com.belnovio.cofac.dialogs;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class UpperCaseKeyAdapter extends KeyAdapter {

  final DownloadTypeDialog3 owner;

  UpperCaseKeyAdapter(DownloadTypeDialog3 owner) {
    this.owner = owner;
  }

  @Override
  public void keyTyped(KeyEvent e) {
    // Only keyTyped carries the final character, so changing it here changes what is inserted.
    e.setKeyChar(Character.toUpperCase(e.getKeyChar()));
  }

}
