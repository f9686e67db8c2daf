/*
 * Re-evaluates a DeleteConfigAction's enabled state once a list selection settles, skipping events
 * still marked as adjusting during a drag or keyboard extension.
 */
package com.belnovio.cofac.Con.actions6;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnablerListener implements ListSelectionListener {

  final DeleteConfigAction action;

  SelectionEnablerListener(final DeleteConfigAction action1) {
    action = action1;
  }

  @Override
  public void valueChanged(final ListSelectionEvent e) {
    if (!e.getValueIsAdjusting()) {
      action.setEnabled(action.checkEnabled());
    }
  }
}
