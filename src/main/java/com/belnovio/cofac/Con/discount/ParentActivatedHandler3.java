/*
 * Window listener that calls the mass payment dialog's focusFirstField each time the watched
 * window is activated; other window events are ignored.
 */
package com.belnovio.cofac.Con.discount;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ParentActivatedHandler3 extends WindowAdapter { final MassPaymentDialog owner;

	ParentActivatedHandler3(MassPaymentDialog owner) {
		this.owner = owner;
	}

	@Override
	public void windowActivated(WindowEvent e) {
		this.owner.focusFirstField();
	} }
