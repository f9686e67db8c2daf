/*
 * Window listener that calls focusConcepto on its PaymentCaptureDialog3 owner each time the window
 * becomes active.
 */
package com.belnovio.cofac.Con.discount;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ActivationRefreshListener extends WindowAdapter{
	final PaymentCaptureDialog3 owner;

	ActivationRefreshListener(PaymentCaptureDialog3 owner){
		this.owner=owner;
	}

	@Override
	public void windowActivated(WindowEvent e){
		owner.focusConcepto();
	}
}
