/*
 * Keeps the panel's header scroll in step by forwarding every scroll-bar adjustment event to
 * syncHeaderScroll, with no filtering on the event's value or adjusting flag.
 */
package com.belnovio.cofac.Con.isr;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

class RecalculoAdjustmentListener implements AdjustmentListener {
    final BusinessActivityTaxPanel panel;
    RecalculoAdjustmentListener(BusinessActivityTaxPanel x){
        this.panel = x;
    }

    @Override
    public void adjustmentValueChanged(AdjustmentEvent e) {
        panel.syncHeaderScroll();
    }
}
