/*
 * List selection listener that re-evaluates SelectionAction's enabled state once a selection
 * change settles, skipping the intermediate events fired while the value is adjusting.
 */
package com.belnovio.cofac.articulo69;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionListener implements ListSelectionListener {
  final SelectionAction owner;

  SelectionListener(final SelectionAction owner) {
    this.owner = owner;
  }

  @Override
  public void valueChanged(final ListSelectionEvent e) {
    if (!e.getValueIsAdjusting()) {
      owner.setEnabled(owner.checkEnabled());
    }
  }
}
