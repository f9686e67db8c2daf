/*
 * A list selection listener that re-evaluates DeletePerceptionAction's enabled state through
 * checkEnabled after each settled selection change.
 */
package com.belnovio.cofac.ingreso.ui;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnableListener2 implements ListSelectionListener {

	final DeletePerceptionAction action;

	SelectionEnableListener2(DeletePerceptionAction action) {
		this.action = action;
	}

	@Override
	public void valueChanged(ListSelectionEvent evt) {
		// Intermediate adjusting events are ignored, so a drag across rows gives a single refresh
		// at its end.
		if (!evt.getValueIsAdjusting()) {
			this.action.setEnabled(this.action.checkEnabled());
		}
	}

}
