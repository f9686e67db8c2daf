/*
 * Keeps an action's enabled state in step with a list selection, recomputing it through
 * checkEnabled only once the selection stops adjusting.
 */
package com.belnovio.cofac.settings.dialogs;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class EnabledSyncListener implements ListSelectionListener {
  final RemovePermittedAction owner;
  EnabledSyncListener(RemovePermittedAction owner) {
    this.owner = owner;
  }
  @Override
  public void valueChanged(ListSelectionEvent e) {
    if (!e.getValueIsAdjusting()) {
      owner.setEnabled(owner.checkEnabled());
    }
  }
}
