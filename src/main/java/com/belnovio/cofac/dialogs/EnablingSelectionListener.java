/*
 * Recomputes whether EditPaymentAction is enabled each time the observed list selection changes.
 */
package com.belnovio.cofac.dialogs;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class EnablingSelectionListener implements ListSelectionListener {

	final EditPaymentAction action;

	EnablingSelectionListener(EditPaymentAction editpaymentaction) {
		super();
		action = editpaymentaction;
	}

	public void valueChanged(ListSelectionEvent e) {
		// Events still marked as adjusting are skipped, so the check runs once a selection gesture
		// settles.
		if (!e.getValueIsAdjusting()) {
			action.setEnabled(action.checkEnabled());
		}
	}
}
