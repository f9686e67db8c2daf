/*
 * An item listener that refreshes EditAlumnoAction's enabled state from checkEnabled.
 */
package com.belnovio.cofac.ingreso.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemSelectEnableListener implements ItemListener {

	final EditAlumnoAction action;

	ItemSelectEnableListener(EditAlumnoAction action) {
		this.action = action;
	}

	@Override
	public void itemStateChanged(ItemEvent evt) {
		// DESELECTED events are skipped, so a change of choice triggers one refresh, on the new
		// item's SELECTED event.
		if (ItemEvent.SELECTED == evt.getStateChange()) {
			this.action.setEnabled(this.action.checkEnabled());
		}
	}

}
