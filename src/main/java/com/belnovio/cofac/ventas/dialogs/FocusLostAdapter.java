/*
 * Focus listener that tells the owning VentaInformacionDialog to apply the price change whenever
 * the watched component loses focus.
 */
package com.belnovio.cofac.ventas.dialogs;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class FocusLostAdapter extends FocusAdapter {

	final VentaInformacionDialog owner;

	FocusLostAdapter(VentaInformacionDialog parent) {
		super();
		this.owner = parent;
	}

	@Override
	public void focusLost(FocusEvent e) {
		owner.aplicarCambioPrecio();
	}
}
