package com.belnovio.cofac.Con.report.Con;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Re-runs the owner's handleProperties on every action event it receives.
 */
class RangeToggleListener implements ActionListener {

  final InventoryMovementsReport owner;

  RangeToggleListener(final InventoryMovementsReport owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void actionPerformed(ActionEvent f) {
    this.owner.handleProperties();
  }

}
