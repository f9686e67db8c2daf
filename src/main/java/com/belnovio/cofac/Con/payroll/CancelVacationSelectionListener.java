/*
 * Ties the action's enabled state to a list selection, letting the action's own checkEnabled
 * decide.
 */
package com.belnovio.cofac.Con.payroll;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Recomputes the enabled state of CancelVacationPaymentAction once the selection settles.
 */
class CancelVacationSelectionListener implements ListSelectionListener {

	final CancelVacationPaymentAction action;

	CancelVacationSelectionListener(CancelVacationPaymentAction action) {
		this.action = action;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Adjusting events are skipped, so the check runs once per finished change and not on
		// every step of a drag.
		if (!e.getValueIsAdjusting()) {
			action.setEnabled(action.checkEnabled());
		}
	}
}
