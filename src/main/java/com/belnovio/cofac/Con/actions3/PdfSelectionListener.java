/*
 * Updates PdfAction's enabled state when the table selection changes, skipping events fired while
 * the selection is still adjusting.
 */
package com.belnovio.cofac.Con.actions3;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class PdfSelectionListener implements ListSelectionListener {

	final PdfAction action;

	PdfSelectionListener(PdfAction action) {
		this.action = action;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		if (!e.getValueIsAdjusting()) {
			action.setEnabled(action.checkEnabled());
		}

	}

}
