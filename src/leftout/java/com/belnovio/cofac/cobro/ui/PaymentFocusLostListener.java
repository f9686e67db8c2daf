/*
 * Focus listener that makes PaymentCaptureDialog2 recalculate its movements whenever the component
 * it is attached to loses focus.
 */
package com.belnovio.cofac.cobro.ui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class PaymentFocusLostListener extends FocusAdapter {
	final PaymentCaptureDialog2 owner;

	PaymentFocusLostListener(PaymentCaptureDialog2 owner) {
		this.owner = owner;
	}

	@Override
	public void focusLost(FocusEvent e) {
		owner.recalculateMovements();
	}
}
