/*
 * Recomputes a MoverAsientosAction's enabled state from its checkEnabled each time a list
 * selection change settles.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnableListener implements ListSelectionListener {
	final MoverAsientosAction action;
	SelectionEnableListener(final MoverAsientosAction action) {
		this.action=action;
	}

	@Override
	public void valueChanged(final ListSelectionEvent evt) {
		// Adjusting events are skipped, so enablement is evaluated once per completed selection
		// change.
		if(!evt.getValueIsAdjusting()) {
			action.setEnabled(action.checkEnabled());
		}
	}
}
