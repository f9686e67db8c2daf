/*
 * Forwards every value change of the scrollbar it is attached to into
 * IepsCalculoPanel.syncTopScroll, ignoring the event's details.
 */
package com.belnovio.cofac.Con.isr;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

/**
 * Keeps the month header in step with the horizontal scroll of the values.
 */
class ScrollRowListener implements AdjustmentListener {

	final IepsCalculoPanel panel;

	ScrollRowListener(IepsCalculoPanel panel) {
		this.panel = panel;
	}

	@Override
	public void adjustmentValueChanged(AdjustmentEvent e) {
		panel.syncTopScroll();
	}

}
