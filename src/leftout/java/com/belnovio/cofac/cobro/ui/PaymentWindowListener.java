/*
 * Window listener that moves focus to PaymentDetailDialog's initial field each time the dialog's
 * window is activated.
 */
package com.belnovio.cofac.cobro.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class PaymentWindowListener extends WindowAdapter {
	final PaymentDetailDialog owner;

	PaymentWindowListener(PaymentDetailDialog owner) {
		this.owner = owner;
	}

	@Override
	public void windowActivated(WindowEvent e) {
		owner.focusInitialField();
	}

}
