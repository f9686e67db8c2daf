/*
 * Re-checks whether ShowCashCutAction should be enabled once a table selection change has settled.
 */
package com.belnovio.cofac.sales.con;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ShowCashCutSelectionListener implements ListSelectionListener {

  final ShowCashCutAction action;

  ShowCashCutSelectionListener(final ShowCashCutAction aAction) {
    this.action = aAction;
  }

  @Override
  public void valueChanged(final ListSelectionEvent evt) {
    // Events fired while the user is still dragging a selection are skipped, so the check runs
    // once per finished change.
    if (!evt.getValueIsAdjusting()) {
      action.setEnabled(action.checkEnabled());
    }
  }
}
