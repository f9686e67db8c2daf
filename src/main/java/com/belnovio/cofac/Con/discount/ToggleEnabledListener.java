/*
 * Selection listener that re-evaluates ModifyPaymentAction's enabled state from its own
 * checkEnabled.
 */
package com.belnovio.cofac.Con.discount;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Re-checks the ModifyPaymentAction's enabled state once the movement table's selection settles.
 */
class ToggleEnabledListener implements ListSelectionListener {

	final ModifyPaymentAction owner;

	ToggleEnabledListener(ModifyPaymentAction owner) {
		this.owner = owner;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		// While the user drags a selection, events arrive with the adjusting flag set. Waiting for
		// the final event checks the state once.
		if (!e.getValueIsAdjusting()) {
			owner.setEnabled(owner.checkEnabled());
		}
	}
}
