/*
 * Refreshes PdfMenuAction's enabled state after each completed selection change; events flagged as
 * still adjusting are skipped.
 */
package com.belnovio.cofac.cobranza2;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionListenerCuatro implements ListSelectionListener {

	final PdfMenuAction target;
	
	SelectionListenerCuatro(PdfMenuAction target) {
		this.target = target;
	}
	
	@Override
	public void valueChanged(ListSelectionEvent e) {
		if (!e.getValueIsAdjusting()) {			
			this.target.setEnabled(this.target.checkEnabled());
		}
	}
}
