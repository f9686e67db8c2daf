/*
 * Selection listener that keeps a QuitarProductoAction's enabled state in step with its own
 * checkEnabled.
 */
package com.belnovio.cofac.cOn.auX.con.returns;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnabler implements ListSelectionListener {

	SelectionEnabler(final QuitarProductoAction iTarget) {
		this.owner = iTarget;
	}
	final QuitarProductoAction owner;
	@Override
	public void valueChanged(final ListSelectionEvent event) {
		// Intermediate events fired while a selection is still being adjusted are skipped.
		if(!event.getValueIsAdjusting()) {
			this.owner.setEnabled(this.owner.checkEnabled());
		}
	}
}
