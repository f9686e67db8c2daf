/*
 * Forwards every value change of the scrollbar it is attached to into
 * CalculoIshPanel.syncHeaderHorizontal, ignoring the event's details.
 */
package com.belnovio.cofac.Con.isr;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

/**
 * Keeps the month header in step with the horizontal scroll of the values.
 */
class ScrollRecalcListener implements AdjustmentListener {

	final CalculoIshPanel panel;

	ScrollRecalcListener(CalculoIshPanel panel) {
		this.panel = panel;
	}

	@Override
	public void adjustmentValueChanged(AdjustmentEvent e) {
		panel.syncHeaderHorizontal();
	}

}
