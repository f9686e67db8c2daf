/*
 * Forwards every scroll adjustment to the MoralCoefficientPanel, which aligns its views
 * horizontally; the event's value and source are ignored.
 */
package com.belnovio.cofac.Con.isr;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

class TotalesScrollListener implements AdjustmentListener {
    final MoralCoefficientPanel owner;

    TotalesScrollListener(final MoralCoefficientPanel owner) {
        this.owner = owner;
    }

    @Override
    public void adjustmentValueChanged(final AdjustmentEvent adjustmentEvent) {
        owner.syncHorizontalScroll();
    }
}
