/*
 * Forwards any action event to refreshRfcItems on the owning OtherPaymentDialog, ignoring the
 * event's contents.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class MarkSelectedListener implements ActionListener {
	final OtherPaymentDialog owner;

	MarkSelectedListener(OtherPaymentDialog owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		owner.refreshRfcItems();
	}
}
