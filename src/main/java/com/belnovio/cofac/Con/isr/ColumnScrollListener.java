/*
 * Relays every scroll bar adjustment to MoralFlowTaxPanel.syncTopScroll, so each value change,
 * including those during a drag, resynchronizes the top scroll position.
 */
package com.belnovio.cofac.Con.isr;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

class ColumnScrollListener implements AdjustmentListener {
    final MoralFlowTaxPanel moralFlowTaxPanel;

    ColumnScrollListener(MoralFlowTaxPanel moralFlowTaxPanel) {
        this.moralFlowTaxPanel = moralFlowTaxPanel;
    }

    @Override
    public void adjustmentValueChanged(AdjustmentEvent e) {
        this.moralFlowTaxPanel.syncTopScroll();
    }
}
