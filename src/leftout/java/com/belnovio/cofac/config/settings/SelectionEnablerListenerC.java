/*
 * Recomputes the owner's enabled state when a list selection changes, and ignores events still
 * flagged as adjusting, so a drag-selection causes only one final update.
 */
package com.belnovio.cofac.config.settings;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnablerListenerC implements ListSelectionListener {

	final SelectionSourceC owner;
	
	SelectionEnablerListenerC(SelectionSourceC owner) {
		this.owner = owner;
	}
	
	@Override
	public void valueChanged(ListSelectionEvent e) {
		if (!e.getValueIsAdjusting()) {
			owner.setEnabled(owner.checkEnabled());
		}
	}

}
