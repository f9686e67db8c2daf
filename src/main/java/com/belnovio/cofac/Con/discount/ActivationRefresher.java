/*
 * Window listener that, each time the watched window becomes active, calls focusBeneficiary on the
 * owning dialog.
 */
package com.belnovio.cofac.Con.discount;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ActivationRefresher extends WindowAdapter {

	final PaymentCaptureDialog2 owner;

	ActivationRefresher(PaymentCaptureDialog2 owner0) {
		owner = owner0;
	}

	@Override
	public void windowActivated(WindowEvent event) {
		owner.focusBeneficiary();
	}

}
