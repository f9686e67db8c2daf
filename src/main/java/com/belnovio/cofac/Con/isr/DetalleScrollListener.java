/*
 * Forwards every scroll adjustment to the ArrendamientoPanel, which keeps its views vertically
 * aligned; the event details are ignored.
 */
package com.belnovio.cofac.Con.isr;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

class DetalleScrollListener implements AdjustmentListener {
    final ArrendamientoPanel owner;

    DetalleScrollListener(final ArrendamientoPanel owner) {
        this.owner = owner;
    }

    @Override
    public void adjustmentValueChanged(final AdjustmentEvent adjustmentEvent) {
        owner.syncVerticalScroll();
    }
}
