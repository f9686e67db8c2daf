/*
 * A list selection listener that refreshes EditDeductionAction's enabled state from checkEnabled
 * once a selection change settles.
 */
package com.belnovio.cofac.ingreso.ui;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnableListener implements ListSelectionListener {

	final EditDeductionAction action;

	SelectionEnableListener(EditDeductionAction action) {
		this.action = action;
	}

	@Override
	public void valueChanged(ListSelectionEvent evt) {
		// Events fired while the selection is still adjusting, for example during a drag, are
		// skipped.
		if (!evt.getValueIsAdjusting()) {
			this.action.setEnabled(this.action.checkEnabled());
		}
	}

}
