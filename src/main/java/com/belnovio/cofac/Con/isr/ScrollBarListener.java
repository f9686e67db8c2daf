/*
 * Relays every scroll bar adjustment to SimplificadoMoralPanel.syncVerticalScroll, so each value
 * change, drags included, realigns the vertical position.
 */
package com.belnovio.cofac.Con.isr;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

class ScrollBarListener implements AdjustmentListener {
    final SimplificadoMoralPanel parent;

    ScrollBarListener(SimplificadoMoralPanel parent) {
        this.parent = parent;
    }

    @Override
    public void adjustmentValueChanged(AdjustmentEvent e) {
        this.parent.syncVerticalScroll();
    }
}
