/*
 * Action that labels itself in init and, on each trigger, delegates to the owning IngresoActions
 * to add a fee-receipt CFDI.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

public final class AddHonorariosAction extends DefaultAction {

	final IngresoActions owner;

	protected AddHonorariosAction(IngresoActions owner) {
		super();
		this.owner = owner;
	}

	public void init() {
		// Enabled state is set once here at init; no listener in this class updates it later.
		setEnabled(checkEnabled());
		putValue(NAME, "Agregar R. Honorarios");
		putValue(SHORT_DESCRIPTION, "Agregar nuevo CFDI de recibo de honorarios");
	}

	protected void doAction(ActionEvent e) {
		owner.agregarHonorarios();
	}
}
