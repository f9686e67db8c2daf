/*
 * Key listener that calls updateMontoMxn on the owning dialog after every released key, so the
 * dialog's value is recomputed with each keystroke.
 */
package com.belnovio.cofac.Con.discount;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class FilterKeyListener extends KeyAdapter {
	final PaymentCaptureDialog3 owner;

	FilterKeyListener(PaymentCaptureDialog3 owner0) {
		owner = owner0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void keyReleased(KeyEvent e) {
		owner.updateMontoMxn();
	}

}
