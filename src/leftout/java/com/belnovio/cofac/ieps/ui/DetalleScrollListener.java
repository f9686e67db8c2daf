/*
 * Forwards every adjustment event from the scrollbar it is attached to to
 * IshCalculoPanel.syncLeftScroll, ignoring the event's details.
 */
package com.belnovio.cofac.ieps.ui;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

class DetalleScrollListener implements AdjustmentListener {
  final IshCalculoPanel panel;

  DetalleScrollListener(IshCalculoPanel panel) {
    this.panel = panel;
  }

  @Override
  public void adjustmentValueChanged(AdjustmentEvent e) {
    panel.syncLeftScroll();
  }
}
