package com.belnovio.cofac.Con.discount;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Each time the window is activated, focus returns to the concept field.
 */
class ParentActivatedHandler extends WindowAdapter { final CapturarPagoDialog owner;

	ParentActivatedHandler(CapturarPagoDialog paramCapturarPagoDialog) {
		this.owner = paramCapturarPagoDialog;
	}

	@Override
	public void windowActivated(WindowEvent paramWindowEvent) {
		this.owner.focusConcepto();
	} }
