/*
 * Calls requestInitialFocus on the BulkPaymentCaptureDialog each time the window is activated,
 * including every time the user returns to it.
 */
package com.belnovio.cofac.Con.discount;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowActivatedAdapter extends WindowAdapter {
	WindowActivatedAdapter(final BulkPaymentCaptureDialog bulkPaymentCaptureDialog) {
		this.owner = bulkPaymentCaptureDialog;
	}
	@Override
	public void windowActivated(final WindowEvent e) {
		owner.requestInitialFocus();
	}
	final BulkPaymentCaptureDialog owner;
}
