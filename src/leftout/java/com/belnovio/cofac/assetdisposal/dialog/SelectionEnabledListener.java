/*
 * Keeps a MarkSelectedAction2's enabled state in step with a list selection by re-evaluating
 * checkEnabled once each selection change settles.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnabledListener implements ListSelectionListener {
  final MarkSelectedAction2 action;
  SelectionEnabledListener(MarkSelectedAction2 action) {
    this.action = action;
  }

  @Override
  public void valueChanged(ListSelectionEvent evt) {
    // Intermediate events, such as those during a drag, are skipped so only the final selection is
    // evaluated.
    if (evt.getValueIsAdjusting())
      return;
    action.setEnabled(action.checkEnabled());
  }
}
