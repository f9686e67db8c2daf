/*
 * A list selection listener that refreshes EditPartidaAction's enabled state from checkEnabled
 * once a selection change is complete.
 */
package com.belnovio.cofac.ingreso.ui;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnableListener6 implements ListSelectionListener {

	final EditPartidaAction action;

	SelectionEnableListener6(EditPartidaAction action) {
		this.action = action;
	}

	@Override
	public void valueChanged(ListSelectionEvent evt) {
		// Adjusting events, such as those during a mouse drag, are ignored, and only the settled
		// selection is checked.
		if (!evt.getValueIsAdjusting()) {
			this.action.setEnabled(this.action.checkEnabled());
		}
	}

}
