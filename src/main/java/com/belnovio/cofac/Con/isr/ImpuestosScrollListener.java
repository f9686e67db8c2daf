/*
 * Forwards every scroll adjustment to the MoralFlowTaxPanel, which synchronises its left-hand
 * view; the event details are ignored.
 */
package com.belnovio.cofac.Con.isr;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

class ImpuestosScrollListener implements AdjustmentListener {
    final MoralFlowTaxPanel owner;

    ImpuestosScrollListener(final MoralFlowTaxPanel owner) {
        this.owner = owner;
    }

    @Override
    public void adjustmentValueChanged(final AdjustmentEvent adjustmentEvent) {
        owner.syncLeftScroll();
    }
}
