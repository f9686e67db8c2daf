/*
 * Tied to EditEmployeeAction: each settled selection change sets its enabled flag from
 * checkEnabled, while adjusting events are skipped.
 */
package com.belnovio.cofac.Con.dialogs;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnabler2 implements ListSelectionListener {

	final EditEmployeeAction owner;

	SelectionEnabler2(EditEmployeeAction action) {
		owner = action;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		if (!e.getValueIsAdjusting()) {
			owner.setEnabled(owner.checkEnabled());
		}
	}
}
