/*
 * Calls focusFirstField on the BulkEditPaymentsDialog each time the window is activated, so focus
 * goes back to the first field on every return.
 */
package com.belnovio.cofac.Con.discount;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowActivatedReloadAdapter extends WindowAdapter {
	WindowActivatedReloadAdapter(final BulkEditPaymentsDialog bulkEditPaymentsDialog) {
		this.owner = bulkEditPaymentsDialog;
	}
	@Override
	public void windowActivated(final WindowEvent e) {
		owner.focusFirstField();
	}
	final BulkEditPaymentsDialog owner;
}
