/*
 * Key listener that calls the owning CompanySelectionDialog's onDoubleClick when Enter is
 * released, so Enter acts like a double-click; all other keys are ignored.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class EnterKeyAdapter extends KeyAdapter {
  final CompanySelectionDialog owner;

  EnterKeyAdapter(CompanySelectionDialog owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void keyReleased(KeyEvent ke) {
    if (KeyEvent.VK_ENTER == ke.getKeyCode()) {
      owner.onDoubleClick();
    }
  }
}
