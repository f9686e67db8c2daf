/*
 * Window listener that calls the multiple-payment dialog's focusBeneficiario each time the watched
 * window is activated; other window events are ignored.
 */
package com.belnovio.cofac.Con.discount;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ParentActivatedHandler2 extends WindowAdapter { final PagoMultipleDialog owner;

	ParentActivatedHandler2(PagoMultipleDialog owner) {
		this.owner = owner;
	}

	@Override
	public void windowActivated(WindowEvent e) {
		this.owner.focusBeneficiario();
	} }
