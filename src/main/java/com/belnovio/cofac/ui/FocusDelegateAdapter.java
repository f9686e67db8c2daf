/*
 * Focus listener for a DecimalTextField that selects all its text when focus arrives and calls
 * onFocusLost when focus leaves.
 */
package com.belnovio.cofac.ui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class FocusDelegateAdapter extends FocusAdapter {
  final DecimalTextField owner;

  FocusDelegateAdapter(DecimalTextField owner) {
    this.owner = owner;
  }

  public void focusGained(FocusEvent e) {
    owner.selectAllText();
  }

  @Override
  public void focusLost(FocusEvent e) {
    owner.onFocusLost();
  }
}
