/*
 * Sends every adjustment of the watched scroll bar to CalculoIshPanel.syncLabelsVertical, without
 * reading the event.
 */
package com.belnovio.cofac.Con.isr;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

class MonthScrollListener implements AdjustmentListener {
	final CalculoIshPanel panel;
	MonthScrollListener(final CalculoIshPanel panel) {
		this.panel = panel;
	}

	@Override
	public void adjustmentValueChanged(AdjustmentEvent e) {
		panel.syncLabelsVertical();

	}

}
