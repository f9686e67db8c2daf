/*
 * Relays every scroll bar adjustment to SimplificadoPersonaFisicaTab.syncHorizontalScroll, so each
 * value change, drags included, realigns the horizontal position.
 */
package com.belnovio.cofac.Con.isr;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

class RowScrollListener implements AdjustmentListener {
    final SimplificadoPersonaFisicaTab parent;

    RowScrollListener(SimplificadoPersonaFisicaTab parent) {
        this.parent = parent;
    }

    @Override
    public void adjustmentValueChanged(AdjustmentEvent e) {
        this.parent.syncHorizontalScroll();
    }
}
