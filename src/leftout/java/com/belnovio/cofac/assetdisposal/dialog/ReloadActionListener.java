/*
 * Forwards every action event to refreshRfcs on the owning TransferPaymentDialog without
 * inspecting the event.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ReloadActionListener implements ActionListener {
	final TransferPaymentDialog owner;

	ReloadActionListener(TransferPaymentDialog owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		owner.refreshRfcs();
	}
}
