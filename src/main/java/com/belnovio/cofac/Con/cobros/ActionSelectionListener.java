/*
 * Refreshes a MassCreateIncomeEntryAction's enabled state through isEnabledAfterAction each time
 * the table selection stops adjusting.
 */
package com.belnovio.cofac.Con.cobros;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ActionSelectionListener implements ListSelectionListener {

	final MassCreateIncomeEntryAction action;

	ActionSelectionListener(MassCreateIncomeEntryAction action) {
		this.action = action;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		if (!e.getValueIsAdjusting()) {
			action.setEnabled(action.isEnabledAfterAction());
		}
	}
}
