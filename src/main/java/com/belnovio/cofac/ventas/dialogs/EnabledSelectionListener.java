package com.belnovio.cofac.ventas.dialogs;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class EnabledSelectionListener implements ListSelectionListener {
  final EditDescriptionAction action;
  
  EnabledSelectionListener(final EditDescriptionAction converterDialogAction) {
    this.action = converterDialogAction;
  }
  
  /**
   * Called whenever the value of the selection changes.
   *
   * @param e the event that characterizes the change.
   */
  public void valueChanged(final ListSelectionEvent e) {
    // Skips intermediate events while the selection is still adjusting, so the action is rechecked
    // once per settled change.
    if (!e.getValueIsAdjusting()) {
      action.setEnabled(action.checkEnabled());
    }
  }
}
