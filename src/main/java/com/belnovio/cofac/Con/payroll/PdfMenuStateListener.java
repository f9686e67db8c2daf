package com.belnovio.cofac.Con.payroll;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Refreshes the owner menu's enabled state whenever the observed state changes.
 */
class PdfMenuStateListener implements ChangeListener {

	final PdfActionMenu owner;
	
	PdfMenuStateListener(PdfActionMenu pdfActionMenu) {
		this.owner = pdfActionMenu;
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		owner.setEnabled(owner.checkEnabled());
	}
}
