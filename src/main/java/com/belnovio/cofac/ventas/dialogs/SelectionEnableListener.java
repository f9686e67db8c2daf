/*
 * Selection listener that re-evaluates checkEnabled on the owning EditDescriptionAction2 once each
 * selection change settles, skipping intermediate adjusting events, and applies the result with
 * setEnabled.
 */
package com.belnovio.cofac.ventas.dialogs;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnableListener implements ListSelectionListener {

  final EditDescriptionAction2 owner;

  SelectionEnableListener(EditDescriptionAction2 owner) {
    this.owner = owner;
  }

  public void valueChanged(ListSelectionEvent e) {
    if (!e.getValueIsAdjusting()) {
      this.owner.setEnabled(owner.checkEnabled());
    }
  }
}
