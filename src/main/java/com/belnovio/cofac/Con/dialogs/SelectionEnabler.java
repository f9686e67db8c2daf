/*
 * List selection listener that recomputes the owning action's enabled state once a selection
 * change settles, skipping events still marked as adjusting.
 */
package com.belnovio.cofac.Con.dialogs;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnabler implements ListSelectionListener {

	final EnableOnRowSelected owner;

	SelectionEnabler(EnableOnRowSelected action) {
		owner = action;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		if (e.getValueIsAdjusting()) {
			return;
		}
		owner.setEnabled(owner.checkEnabled());
	}
}
