/*
 * Turns any ActionEvent into a call to buscarProducto on the owning panel; the details of the
 * event are ignored.
 */
package com.belnovio.cofac.ingreso.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Enter in the search field of IngresoPanel: looks the typed product up and adds it as a partida.
 */
class BusquedaEnterAction extends AbstractAction {

	/**
	 * Set once by the constructor; a null owner fails only when the action fires.
	 */
	final IngresoPanel owner;

	BusquedaEnterAction(IngresoPanel owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		owner.buscarProducto();
	}
}
