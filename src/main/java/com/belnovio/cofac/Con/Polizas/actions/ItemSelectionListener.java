/*
 * Re-evaluates whether the owning delete action is enabled each time a list selection settles,
 * skipping the intermediate events fired while the selection is still changing.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ItemSelectionListener implements ListSelectionListener {

  ItemSelectionListener(DeleteMovementAction owner) {
    this.owner = owner;
  }

  @Override
  public void valueChanged(ListSelectionEvent e) {
    if (!e.getValueIsAdjusting()) {
      owner.setEnabled(owner.checkEnabled());
    }
  }
  final DeleteMovementAction owner;
}
