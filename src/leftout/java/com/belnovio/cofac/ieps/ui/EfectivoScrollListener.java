/*
 * Forwards every adjustment event from the scrollbar it is attached to to
 * SimplifiedTrustCompany.syncMainScrollX, ignoring the event's details.
 */
package com.belnovio.cofac.ieps.ui;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

class EfectivoScrollListener implements AdjustmentListener {
  final SimplifiedTrustCompany panel;

  EfectivoScrollListener(SimplifiedTrustCompany panel) {
    this.panel = panel;
  }

  @Override
  public void adjustmentValueChanged(AdjustmentEvent e) {
    panel.syncMainScrollX();
  }
}
