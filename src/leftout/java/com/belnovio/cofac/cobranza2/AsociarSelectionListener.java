/*
 * Keeps an AsociarAction's enabled state in step with table selection changes.
 */
package com.belnovio.cofac.cobranza2;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class AsociarSelectionListener implements ListSelectionListener {
  final AsociarAction action;

  AsociarSelectionListener(final AsociarAction action) {
    this.action = action;
  }

  @Override
  public void valueChanged(final ListSelectionEvent event) {
    // Events that are still adjusting, such as during a mouse drag, are skipped so checkEnabled
    // runs once per finished change.
    if (!event.getValueIsAdjusting()) {
      action.setEnabled(action.checkEnabled());
    }
  }

}
