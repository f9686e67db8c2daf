/*
 * A list selection listener that resets RemoveCfdiAction's enabled state from checkEnabled after
 * each completed selection change.
 */
package com.belnovio.cofac.ingreso.ui;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnableListener5 implements ListSelectionListener {

	final RemoveCfdiAction action;

	SelectionEnableListener5(RemoveCfdiAction action) {
		this.action = action;
	}

	@Override
	public void valueChanged(ListSelectionEvent evt) {
		// While the selection is still adjusting, nothing happens; the last event of the gesture
		// does the refresh.
		if (!evt.getValueIsAdjusting()) {
			this.action.setEnabled(this.action.checkEnabled());
		}
	}

}
