/*
 * Action that labels itself in init and delegates every trigger to IngresoActions.agregarNomina to
 * add a payroll CFDI.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

public final class AddNominaAction extends DefaultAction {

	final IngresoActions owner;

	protected AddNominaAction(IngresoActions owner) {
		super();
		this.owner = owner;
	}

	public void init() {
		// Evaluated only once, at init.
		setEnabled(checkEnabled());
		putValue(NAME, "Agregar Nómina");
		putValue(SHORT_DESCRIPTION, "Agregar nuevo CFDI de nómina");
	}

	protected void doAction(ActionEvent e) {
		owner.agregarNomina();
	}
}
