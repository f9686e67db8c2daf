/*
 * Recomputes the owner's enabled state when a list selection changes, and ignores events still
 * flagged as adjusting, so a drag-selection causes only one final update.
 */
package com.belnovio.cofac.config.settings;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnablerListenerF implements ListSelectionListener {

	final SelectionSourceB owner;

	SelectionEnablerListenerF(SelectionSourceB owner) {
		this.owner = owner;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		if (!e.getValueIsAdjusting()) {
			owner.setEnabled(owner.checkEnabled());
		}
	}

}
