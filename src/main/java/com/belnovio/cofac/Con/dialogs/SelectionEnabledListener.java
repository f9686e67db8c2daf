/*
 * Each time a list selection settles, sets the action's enabled state from its own checkEnabled.
 */
package com.belnovio.cofac.Con.dialogs;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnabledListener implements ListSelectionListener {

	final SelectionEnabledAction a;
	
	SelectionEnabledListener(SelectionEnabledAction a) {
		this.a = a;
	}
	
	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Skips the intermediate events sent while the selection is still changing.
		if (e.getValueIsAdjusting()) return;
		a.setEnabled(a.checkEnabled());
	}

}
