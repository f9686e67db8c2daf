/*
 * Forwards every scrollbar adjustment to the IEPS panel's syncLeftScroll, ignoring the event's
 * value and type.
 */
package com.belnovio.cofac.Con.isr;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

class ScrollSyncListener implements AdjustmentListener {

    final IepsCalculoPanel owner;

    ScrollSyncListener(IepsCalculoPanel owner) {
        this.owner = owner;
    }

    @Override
    public void adjustmentValueChanged(AdjustmentEvent e) {
        owner.syncLeftScroll();
    }
}
