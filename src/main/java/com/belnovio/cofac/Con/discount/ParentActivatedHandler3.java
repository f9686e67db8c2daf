package com.belnovio.cofac.Con.discount;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Each activation of the window moves focus back to its first field.
 */
class ParentActivatedHandler3 extends WindowAdapter { final MassPaymentDialog owner;

	ParentActivatedHandler3(MassPaymentDialog paramMassPaymentDialog) {
		this.owner = paramMassPaymentDialog;
	}

	@Override
	public void windowActivated(WindowEvent paramWindowEvent) {
		this.owner.focusFirstField();
	} }
