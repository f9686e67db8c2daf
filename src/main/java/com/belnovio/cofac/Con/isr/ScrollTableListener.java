/*
 * Each value change of the watched scrollbar calls IncorporacionFiscalPanel.syncLeftScroll. The
 * event's contents are never read, so the panel does the alignment itself.
 */
package com.belnovio.cofac.Con.isr;

import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

/**
 * Keeps the label column in step with the vertical scroll of the values.
 */
class ScrollTableListener implements AdjustmentListener {

	final IncorporacionFiscalPanel panel;

	ScrollTableListener(IncorporacionFiscalPanel panel) {
		this.panel = panel;
	}

	@Override
	public void adjustmentValueChanged(AdjustmentEvent e) {
		panel.syncLeftScroll();
	}

}
