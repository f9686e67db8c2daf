/*
 * Asks the dialog to regenerate its CURP after each key release whose key code counts as an
 * alphabetic character.
 */
package com.belnovio.cofac.dialogs;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class SearchKeyListener extends KeyAdapter {

  final AlumnoDialog dialog;

  SearchKeyListener(AlumnoDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void keyReleased(KeyEvent e) {
    if (Character.isAlphabetic(e.getKeyCode())) {
      dialog.generateCurp();
    }
  }
}
