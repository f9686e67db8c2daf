/*
 * Updates an edit-entity action's enabled state from its checkEnabled whenever a row selection
 * settles.
 */
package com.belnovio.cofac.ingreso.ui;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class RowSelectionEnableListener implements ListSelectionListener {
	final EditEntityAction target;
	
	RowSelectionEnableListener(EditEntityAction target) {
		this.target = target;
	}
	
	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Intermediate adjusting events are ignored.
		if (!e.getValueIsAdjusting()) {
			target.setEnabled(target.checkEnabled());
		}
	}
}
