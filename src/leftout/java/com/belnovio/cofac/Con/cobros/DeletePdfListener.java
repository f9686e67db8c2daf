/*
 * Recomputes a DeletePdfAction's enabled state once the table selection settles, skipping the
 * intermediate adjusting events.
 */
package com.belnovio.cofac.Con.cobros;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class DeletePdfListener implements ListSelectionListener {

	final DeletePdfAction action;

	DeletePdfListener(DeletePdfAction action) {
		this.action = action;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		if (!e.getValueIsAdjusting()) {
			action.setEnabled(action.checkEnabled());
		}
	}
}
