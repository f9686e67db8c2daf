/*
 * Re-checks ShowPreCutAction's enabled state, including its precortes count test, once a selection
 * change settles; events still flagged as adjusting are skipped.
 */
package com.belnovio.cofac.Con.actions.con;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ShowPreCutSelectionListener implements ListSelectionListener {
  final ShowPreCutAction owner;

  ShowPreCutSelectionListener(ShowPreCutAction owner) {
    this.owner = owner;
  }

  @Override
  public void valueChanged(ListSelectionEvent e) {
    if (!e.getValueIsAdjusting()) {
      owner.setEnabled(owner.checkEnabled());
    }
  }
}
