/*
 * Re-evaluates StampPayrollAction's enabled rule once the table selection settles, ignoring events
 * fired while the selection is still adjusting.
 */
package com.belnovio.cofac.Con.actions3;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class StampSelectionListener implements ListSelectionListener {

	final StampPayrollAction action;

	StampSelectionListener(StampPayrollAction action) {
		this.action = action;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		if (!e.getValueIsAdjusting()) {
			action.setEnabled(action.isEnabledAfterAction());
		}

	}

}
