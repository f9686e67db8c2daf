/*
 * Each scroll adjustment event, whether from dragging, clicking or code, makes the business
 * activity tax panel resync its label scrolling.
 */
package com.belnovio.cofac.Con.isr;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

class ScrollRecalcListener2 implements AdjustmentListener {

    final BusinessActivityTaxPanel owner;

    ScrollRecalcListener2(BusinessActivityTaxPanel owner) {
        this.owner = owner;
    }

    @Override
    public void adjustmentValueChanged(AdjustmentEvent e) {
        owner.syncLabelScroll();
    }
}
