/*
 * Calls focusConcepto on the dialog each time its window is activated, including when the user
 * returns to it from another window.
 */
package com.belnovio.cofac.Con.discount;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowActivatedListener extends WindowAdapter {


	final PaymentCaptureDialog4 owner;

	WindowActivatedListener(PaymentCaptureDialog4 owner) {
		this.owner = owner;
	}

	@Override
	public void windowActivated(WindowEvent e) {
		owner.focusConcepto();
	}

}
