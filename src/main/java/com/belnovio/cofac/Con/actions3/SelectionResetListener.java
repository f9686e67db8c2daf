/*
 * Item listener that calls the QuotationPanel's reset only for SELECTED state changes; DESELECTED
 * events do nothing.
 */
package com.belnovio.cofac.Con.actions3;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class SelectionResetListener implements ItemListener {

	final QuotationPanel host;

	SelectionResetListener(QuotationPanel host) {
		this.host = host;
	}

	@Override
	public void itemStateChanged(ItemEvent arg0) {
		if (arg0.getStateChange() == ItemEvent.SELECTED) {
			this.host.reset();
		}
	}
}
