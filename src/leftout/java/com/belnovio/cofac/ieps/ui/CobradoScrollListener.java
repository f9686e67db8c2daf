/*
 * Forwards every adjustment event from the scrollbar it is attached to to
 * VatCalculationPanel.syncDataScroll, ignoring the event's details.
 */
package com.belnovio.cofac.ieps.ui;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

class CobradoScrollListener implements AdjustmentListener {
  final VatCalculationPanel panel;

  CobradoScrollListener(VatCalculationPanel panel) {
    this.panel = panel;
  }

  @Override
  public void adjustmentValueChanged(AdjustmentEvent e) {
    panel.syncDataScroll();
  }
}
