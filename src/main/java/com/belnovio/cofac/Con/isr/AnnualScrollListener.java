/*
 * Forwards each adjustment event from the scroll bar it listens to into
 * MoralCoefficientPanel.syncVerticalScroll, ignoring the event's details.
 */
package com.belnovio.cofac.Con.isr;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

class AnnualScrollListener implements AdjustmentListener {
	
	final MoralCoefficientPanel panel;
	
	AnnualScrollListener(final MoralCoefficientPanel panel) {
		this.panel = panel;
	}

	@Override
	public void adjustmentValueChanged(AdjustmentEvent ev) {
		this.panel.syncVerticalScroll();
	}

}
