/*
 * Window listener that calls the payroll payment dialog's focusConcept each time the watched
 * window is activated; other window events are ignored.
 */
package com.belnovio.cofac.Con.discount;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ParentActivatedHandler4 extends WindowAdapter { final PayrollPaymentDialog owner;

	ParentActivatedHandler4(PayrollPaymentDialog owner) {
		this.owner = owner;
	}

	@Override
	public void windowActivated(WindowEvent e) {
		this.owner.focusConcept();
	} }
