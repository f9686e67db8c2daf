/*
 * Adds nothing in init and hands the whole action to the owner's buscarProducto, which does the
 * lookup and the adding.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

/**
 * Enter in the product search field: looks the text up and adds the product to the order.
 */
final class AgregarProductoAction extends DefaultAction {

	final OrdenServicioForm owner;

	AgregarProductoAction(OrdenServicioForm owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void init() {
	}

	@Override
	protected void doAction(ActionEvent e) {
		owner.buscarProducto();
	}
}
