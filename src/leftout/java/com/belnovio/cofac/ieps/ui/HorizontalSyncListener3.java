/*
 * Forwards every adjustment event from the scrollbar it is attached to to
 * IepsCalculoPanel.syncHeaderScroll, ignoring the event's details.
 */
package com.belnovio.cofac.ieps.ui;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

class HorizontalSyncListener3 implements AdjustmentListener {
  final IepsCalculoPanel panel;

  HorizontalSyncListener3(IepsCalculoPanel panel) {
    this.panel = panel;
  }

  @Override
  public void adjustmentValueChanged(AdjustmentEvent e) {
    panel.syncHeaderScroll();
  }
}
