/*
 * Calls EntrepreneurialActivity.refreshScroll on every adjustment of the scrollbar it is attached
 * to, ignoring the event's details.
 */
package com.belnovio.cofac.ieps.ui;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

class ScrollRefreshListener implements AdjustmentListener {
  final EntrepreneurialActivity panel;

  ScrollRefreshListener(EntrepreneurialActivity panel) {
    this.panel = panel;
  }

  @Override
  public void adjustmentValueChanged(AdjustmentEvent e) {
    panel.refreshScroll();
  }
}
