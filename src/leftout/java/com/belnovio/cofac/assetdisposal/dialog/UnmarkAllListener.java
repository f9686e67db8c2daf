/*
 * Forwards any action event to refreshRfcs on the owning ChequePaymentDialog, ignoring the event's
 * source and command.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class UnmarkAllListener implements ActionListener {
	final ChequePaymentDialog owner;

	UnmarkAllListener(ChequePaymentDialog owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		owner.refreshRfcs();
	}
}
