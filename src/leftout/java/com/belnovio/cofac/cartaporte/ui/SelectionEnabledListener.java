/*
 * Keeps the action bar's enabled state in step with a list selection.
 */
package com.belnovio.cofac.cartaporte.ui;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnabledListener implements ListSelectionListener {	
	final CheckableActionBar owner;
	SelectionEnabledListener(CheckableActionBar owner) {
		super();
		this.owner=owner;
	}
	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Skipping adjusting events avoids recomputing for every intermediate row during a drag
		// selection.
		if (!e.getValueIsAdjusting()) {
			owner.setEnabled(owner.checkEnabled());
		}
	}	
}
