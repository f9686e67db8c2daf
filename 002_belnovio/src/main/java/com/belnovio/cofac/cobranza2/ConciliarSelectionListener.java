package com.belnovio.cofac.cobranza2;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ConciliarSelectionListener implements ListSelectionListener {
  final XmlAction action;

  ConciliarSelectionListener(final XmlAction action) {
    this.action = action;
  }

  @Override
  public void valueChanged(final ListSelectionEvent event) {
    // Waits until the selection settles before rechecking enablement.
    if (!event.getValueIsAdjusting()) {
      action.setEnabled(action.checkEnabled());
    }
  }

}
