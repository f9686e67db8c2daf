/*
 * A list selection listener that keeps DeleteIncapacidadAction's enabled state in step with
 * checkEnabled as the selection settles.
 */
package com.belnovio.cofac.ingreso.ui;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnableListener4 implements ListSelectionListener {

	final DeleteIncapacidadAction action;

	SelectionEnableListener4(DeleteIncapacidadAction action) {
		this.action = action;
	}

	@Override
	public void valueChanged(ListSelectionEvent evt) {
		// Adjusting events are passed over, so checkEnabled runs once per finished selection
		// change.
		if (!evt.getValueIsAdjusting()) {
			this.action.setEnabled(this.action.checkEnabled());
		}
	}

}
