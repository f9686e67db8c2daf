/*
 * Recomputes a PercepcionesAction's enabled state each time a list selection settles.
 */
package com.belnovio.cofac.nomina.ui;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class EnabledSelectionListener implements ListSelectionListener {
	final PercepcionesAction target;

	EnabledSelectionListener(PercepcionesAction target) {
		super();
		this.target = target;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Ignores events fired while the selection is still changing, so the check runs once per
		// finished change.
		if (!e.getValueIsAdjusting()) {
			target.setEnabled(target.checkEnabled());
		}
	}
}
