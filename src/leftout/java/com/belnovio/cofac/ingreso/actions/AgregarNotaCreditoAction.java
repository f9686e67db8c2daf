/*
 * Single action that covers nota de crédito, devolución, descuento and bonificación; its label
 * lists all four, and every trigger goes to the same IngresoActions.agregarNotaCredito call.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public final class AgregarNotaCreditoAction extends DefaultAction {

	final IngresoActions owner;
	
	protected AgregarNotaCreditoAction(IngresoActions owner) {
		this.owner = owner;
	}
	
	@Override
	public void init() {
		// The enabled state is taken once here and is not updated again by this class.
		this.setEnabled(this.checkEnabled());
		this.putValue(Action.NAME, "Agregar Nota de Crédito (nc, devo, desc, bon)");
		this.putValue(Action.SHORT_DESCRIPTION, "Agregar nuevo CFDI de nota de crédito (nota de crédito, devolución, descuento, bonificación)");
	}

	@Override
	protected void doAction(ActionEvent e) {
		this.owner.agregarNotaCredito();
	}

}
