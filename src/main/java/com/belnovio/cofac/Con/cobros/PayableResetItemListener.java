/*
 * Resets the payables panel when an item becomes selected.
 */
package com.belnovio.cofac.Con.cobros;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class PayableResetItemListener implements ItemListener {

	public void itemStateChanged(ItemEvent e) {
		// A combo-box change fires a DESELECTED event followed by a SELECTED one. Filtering on
		// SELECTED makes the panel reset once per change instead of twice.
		if(e.getStateChange() == ItemEvent.SELECTED)
			panel.reset();
	}

	PayableResetItemListener(PayableAccountsPanel panel) {
		this.panel = panel;
	}

	final PayableAccountsPanel panel;
}
