/*
 * Forwards each adjustment event of the watched scroll bar to IvaCalculoPanel.syncTopScroll,
 * ignoring the event's details.
 */
package com.belnovio.cofac.Con.isr;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

class ReportScrollListener implements AdjustmentListener {

	final IvaCalculoPanel panel;

	ReportScrollListener(IvaCalculoPanel panel) {
		this.panel = panel;
	}

	@Override
	public void adjustmentValueChanged(AdjustmentEvent e) {
		panel.syncTopScroll();
	}

}
