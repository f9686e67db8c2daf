/*
 * Relays mouse clicks from a component to a DepreciacionRow handler and keeps the owning
 * ActivoFijoDepreciacionDialog alongside it.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Passes every mouse click unchanged to the handler.
 */
class RowClickListener extends MouseAdapter {
	final ActivoFijoDepreciacionDialog owner;
	final DepreciacionRow handler;

	RowClickListener(DepreciacionRow handler, ActivoFijoDepreciacionDialog owner) {
		this.handler = handler;
		this.owner = owner;
	}

	@Override
	public void mouseClicked(MouseEvent evt) {
		// Only clicks are relayed; presses, releases and drags fall through to MouseAdapter's
		// empty default methods.
		this.handler.onClick(evt);
	}
}
