/*
 * Forwards every action event to refreshCuentasOrigen on the owning TransferPaymentDialog,
 * ignoring the event's contents.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SelectionActionListener implements ActionListener {
	final TransferPaymentDialog owner;

	SelectionActionListener(TransferPaymentDialog owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		owner.refreshCuentasOrigen();
	}
}
