/*
 * Keeps a DiscountAction's enabled state in step with a list selection by re-running its
 * checkEnabled test after each completed selection change.
 */
package com.belnovio.cofac.Con.discount;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class RadioListener implements ListSelectionListener {
	final DiscountAction d;

	RadioListener(DiscountAction d) {
		this.d = d;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Intermediate events fired while the user is still dragging or extending the selection
		// are skipped, so the check runs once per finished change.
		if (!e.getValueIsAdjusting()) {
			this.d.setEnabled(this.d.checkEnabled());
		}
	}
}
