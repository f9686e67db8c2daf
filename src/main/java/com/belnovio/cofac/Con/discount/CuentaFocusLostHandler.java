/*
 * Focus listener that asks CapturarPagoDialog to recalculate its movements whenever the component
 * it is attached to loses focus, including temporary losses such as switching windows.
 */
package com.belnovio.cofac.Con.discount;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Recomputes the payment rows when the exchange-rate field loses focus.
 */
class CuentaFocusLostHandler extends FocusAdapter {
	final CapturarPagoDialog owner;

	CuentaFocusLostHandler(CapturarPagoDialog owner) {
		this.owner = owner;
	}

	@Override
	public void focusLost(FocusEvent e) {
		owner.recalculateMovimientos();
	}
}
