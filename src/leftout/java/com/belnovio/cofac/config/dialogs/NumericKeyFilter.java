/*
 * Key listener that drops typed characters outside its allowed set by consuming the KEY_TYPED
 * event, so a Swing text field never inserts them.
 */
package com.belnovio.cofac.config.dialogs;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class NumericKeyFilter extends KeyAdapter {

  final NumericInputHost owner;

  NumericKeyFilter(NumericInputHost owner) {
    this.owner = owner;
  }

  // only '0' and '-' are accepted as typed characters
  @Override
  public void keyTyped(KeyEvent e) {
    if (e.getKeyChar() != '0' && e.getKeyChar() != '-') {
      e.consume();
    }
  }
}
