/*
 * Passes every adjustment of the watched scroll bar to IncorporacionFiscalPanel.syncTopScroll,
 * without reading the event.
 */
package com.belnovio.cofac.Con.isr;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

class DetailScrollListener implements AdjustmentListener {
	
	final IncorporacionFiscalPanel panel;
	
	DetailScrollListener(final IncorporacionFiscalPanel panel) {
		this.panel = panel;
	}

	@Override
	public void adjustmentValueChanged(AdjustmentEvent e) {
		panel.syncTopScroll();
	}

}
