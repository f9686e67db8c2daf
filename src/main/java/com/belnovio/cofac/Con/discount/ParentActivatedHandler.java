/*
 * Window listener that calls the capture dialog's focusConcepto each time the watched window is
 * activated; other window events are ignored.
 */
package com.belnovio.cofac.Con.discount;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ParentActivatedHandler extends WindowAdapter { final CapturarPagoDialog owner;

	ParentActivatedHandler(CapturarPagoDialog owner) {
		this.owner = owner;
	}

	@Override
	public void windowActivated(WindowEvent e) {
		this.owner.focusConcepto();
	} }
