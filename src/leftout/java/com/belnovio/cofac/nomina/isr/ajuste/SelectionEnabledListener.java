/*
 * List selection listener that recomputes its owner's enabled state from the owner's own
 * checkEnabled.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnabledListener implements ListSelectionListener {
  final EnabledStateListener owner;

  SelectionEnabledListener(EnabledStateListener owner) {
    this.owner = owner;
  }

  @Override
  public void valueChanged(ListSelectionEvent e) {
    // Events fired while the selection is still adjusting are skipped, so the state is recomputed
    // once the selection settles.
    if (!e.getValueIsAdjusting()) {
      owner.setEnabled(owner.checkEnabled());
    }
  }
}
