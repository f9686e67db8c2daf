/*
 * Window listener that calls focusBeneficiary on PaymentCaptureDialog3 every time its window is
 * activated, including each later reactivation.
 */
package com.belnovio.cofac.cobro.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowActivatedListener extends WindowAdapter {
	final PaymentCaptureDialog3 owner;

	WindowActivatedListener(PaymentCaptureDialog3 owner) {
		this.owner = owner;
	}

	@Override
	public void windowActivated(WindowEvent e) {
		owner.focusBeneficiary();
	}
}
