/*
 * List-selection listener that recomputes its DeleteCoefficientAction's enabled state from
 * checkEnabled.
 */
package com.belnovio.cofac.Con.actions6;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnabledListener implements ListSelectionListener {
  final DeleteCoefficientAction owner;

  SelectionEnabledListener(DeleteCoefficientAction owner) {
    this.owner = owner;
  }

  @Override
  public void valueChanged(ListSelectionEvent e) {
    // Skips the interim events sent while a selection is still being adjusted, so the state is
    // recomputed once the change settles.
    if (!e.getValueIsAdjusting()) {
      this.owner.setEnabled(this.owner.checkEnabled());
    }
  }
}
