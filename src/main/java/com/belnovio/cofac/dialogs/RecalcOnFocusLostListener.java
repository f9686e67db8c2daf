/*
 * Focus listener that calls CotizacionDialog.refreshFolioField each time the watched component
 * loses focus.
 */
package com.belnovio.cofac.dialogs;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class RecalcOnFocusLostListener
		extends FocusAdapter {
	final CotizacionDialog dialog;

	RecalcOnFocusLostListener(CotizacionDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void focusLost (FocusEvent e) {
		this.dialog.refreshFolioField();
	}
}
