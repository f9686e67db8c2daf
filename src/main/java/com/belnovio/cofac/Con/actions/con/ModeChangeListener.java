/*
 * Item listener that fills the owner screen's e-mail field whenever an address becomes selected.
 * Deselection events are ignored, so each change fills the field once rather than twice.
 */
package com.belnovio.cofac.Con.actions.con;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Fills the e-mail field from the fiscal address each time one is selected.
 */
class ModeChangeListener implements ItemListener {
	final ImportedSalesInvoiceScreen owner;

	ModeChangeListener(final ImportedSalesInvoiceScreen owner) {
		this.owner = owner;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		if (e.getStateChange() == ItemEvent.SELECTED) {
			owner.fillEmailFromAddress();
		}
	}
}
