/*
 * Relays every scroll bar adjustment to ArrendamientoPanel.syncHorizontalScroll, so each value
 * change, drags included, realigns the horizontal position.
 */
package com.belnovio.cofac.Con.isr;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

class ScrollRelayListener implements AdjustmentListener {
    final ArrendamientoPanel parent;

    ScrollRelayListener(ArrendamientoPanel parent) {
        this.parent = parent;
    }

    @Override
    public void adjustmentValueChanged(AdjustmentEvent e) {
        this.parent.syncHorizontalScroll();
    }
}
