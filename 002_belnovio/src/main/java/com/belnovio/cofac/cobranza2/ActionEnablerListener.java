package com.belnovio.cofac.cobranza2;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ActionEnablerListener implements ListSelectionListener {
  final CrearPolizaAction action;

  ActionEnablerListener(final CrearPolizaAction action) {
    this.action = action;
  }

  @Override
  public void valueChanged(final ListSelectionEvent event) {
    // Ignores intermediate events while the selection is still being adjusted, so the check runs
    // once per settled change.
    if (!event.getValueIsAdjusting()) {
      action.setEnabled(action.checkEnabled());
    }
  }

}
