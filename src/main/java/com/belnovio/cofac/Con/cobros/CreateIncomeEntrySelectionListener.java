/*
 * Re-evaluates CreateIncomeEntryAction once each selection change settles.
 */
package com.belnovio.cofac.Con.cobros;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class CreateIncomeEntrySelectionListener implements ListSelectionListener {
	
	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Adjusting events are skipped to avoid repeated checks during a drag.
		if(!e.getValueIsAdjusting()) {
			action.setEnabled(action.isEnabledAfterAction());
		}
	}
	
	CreateIncomeEntrySelectionListener(CreateIncomeEntryAction action) {
		super();
		this.action = action;
	}
	
	final CreateIncomeEntryAction action;
}
