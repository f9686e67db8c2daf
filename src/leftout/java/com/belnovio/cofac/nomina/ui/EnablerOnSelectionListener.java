/*
 * Recomputes the cancel action's enabled flag when a list selection settles.
 */
package com.belnovio.cofac.nomina.ui;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class EnablerOnSelectionListener implements ListSelectionListener {
	final CancelarNominaAction owner;
	EnablerOnSelectionListener(CancelarNominaAction action) {
		owner = action;
	}
	@Override
	public void valueChanged(final ListSelectionEvent e) {
		// Events that arrive while the selection is still adjusting are skipped, so the check runs
		// once per finished change.
		if(!e.getValueIsAdjusting()) {
			owner.setEnabled(owner.checkEnabled());
		}
	}
}
