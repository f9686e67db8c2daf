/*
 * Calls the dialog's recalculateMontoMxn after every key release in the component it listens to,
 * so the amount is recalculated keystroke by keystroke.
 */
package com.belnovio.cofac.Con.discount;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class FilterKeyReleaseListener extends KeyAdapter {

	final PaymentCaptureDialog dialog;

	FilterKeyReleaseListener(PaymentCaptureDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void keyReleased(KeyEvent e) {
		dialog.recalculateMontoMxn();
	}

}
