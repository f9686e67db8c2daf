/*
 * Re-checks PrintCashCutAction's enabled state once a table selection change settles, skipping
 * events still flagged as adjusting while the user drags a selection.
 */
package com.belnovio.cofac.Con.actions.con;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class PrintCashCutSelectionListener implements ListSelectionListener {
  final PrintCashCutAction owner;

  PrintCashCutSelectionListener(PrintCashCutAction owner) {
    this.owner = owner;
  }

  @Override
  public void valueChanged(ListSelectionEvent e) {
    if (!e.getValueIsAdjusting()) {
      owner.setEnabled(owner.checkEnabled());
    }
  }
}
