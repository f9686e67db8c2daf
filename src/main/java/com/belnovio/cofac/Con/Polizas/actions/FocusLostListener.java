/*
 * Calls owner.updateNumero(true) each time the component it listens to loses focus.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class FocusLostListener extends FocusAdapter {
	final PolizaFormPanel owner;

	FocusLostListener(PolizaFormPanel owner) {
		this.owner=owner;
	}

	@Override
	public void focusLost(final FocusEvent e) {
		owner.updateNumero(true);
	}
}
