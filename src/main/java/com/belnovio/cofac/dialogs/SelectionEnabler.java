/*
 * Keeps the owning DeleteAction's enabled state in step with a list selection by re-running its
 * checkEnabled each time a selection change settles.
 */
package com.belnovio.cofac.dialogs;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnabler implements ListSelectionListener {
	final DeleteAction owner;

	SelectionEnabler(DeleteAction owner) {
		this.owner = owner;
	}

	@Override
	public void valueChanged(ListSelectionEvent ev) {
		// Events raised while a selection is still being adjusted are ignored, so checkEnabled
		// runs once for each finished change.
		if (!ev.getValueIsAdjusting()) {
			owner.setEnabled(owner.checkEnabled());
		}
	}
}
