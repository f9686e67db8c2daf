/*
 * Forwards every adjustment event from the scrollbar it is attached to to
 * CashFlowCompany.syncScroll, ignoring the event's details.
 */
package com.belnovio.cofac.ieps.ui;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

class CargoScrollListener implements AdjustmentListener {
  final CashFlowCompany panel;

  CargoScrollListener(CashFlowCompany panel) {
    this.panel = panel;
  }

  @Override
  public void adjustmentValueChanged(AdjustmentEvent e) {
    panel.syncScroll();
  }
}
