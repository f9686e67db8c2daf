/*
 * Re-evaluates whether the owning PDF menu is enabled each time a list selection change settles.
 */
package com.belnovio.cofac.Con.payroll;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class SelectionEnableListener implements ListSelectionListener {
	final PdfActionMenu owner;
	
	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Events sent while the selection is still changing are skipped, so the check runs once
		// per completed change.
		if(!e.getValueIsAdjusting())
			owner.setEnabled(owner.checkEnabled());
	}
}
