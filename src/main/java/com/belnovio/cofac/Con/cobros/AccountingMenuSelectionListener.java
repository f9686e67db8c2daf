/*
 * Keeps AccountingMenuAction's enabled state in step with the table selection.
 */
package com.belnovio.cofac.Con.cobros;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class AccountingMenuSelectionListener implements ListSelectionListener {
	
	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Intermediate events during a drag are skipped, so the check runs once when the selection
		// settles.
		if(!e.getValueIsAdjusting()) {
			action.setEnabled(action.checkEnabled());
		}
	}
	
	AccountingMenuSelectionListener(AccountingMenuAction action) {
		super();
		this.action = action;
	}
	
	final AccountingMenuAction action;
}
