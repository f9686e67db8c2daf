/*
 * Action that only sets its label and tooltip for adding an invoice CFDI and forwards each trigger
 * to IngresoActions.agregarFactura; it keeps no state besides that owner.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public final class AgregarFacturaAction extends DefaultAction {

	final IngresoActions owner;
	
	protected AgregarFacturaAction(IngresoActions owner) {
		this.owner = owner;
	}
	
	@Override
	public void init() {
		// Enablement is computed once at init from the inherited check and is not refreshed by
		// this class.
		this.setEnabled(this.checkEnabled());
		this.putValue(Action.NAME, "Agregar Factura");
		this.putValue(Action.SHORT_DESCRIPTION, "Agregar nuevo CFDI de factura");
	}

	@Override
	protected void doAction(ActionEvent e) {
		this.owner.agregarFactura();
	}

}
