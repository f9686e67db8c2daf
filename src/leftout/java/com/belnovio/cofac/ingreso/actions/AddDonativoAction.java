/*
 * Menu action whose trigger asks the owning IngresoActions to add a donation CFDI; init supplies
 * its enabled state, name and tooltip before it is shown.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public final class AddDonativoAction extends DefaultAction {

	final IngresoActions panel;

	protected AddDonativoAction(final IngresoActions actions) {
		this.panel = actions;
	}

	public void init() {
		setEnabled(checkEnabled());
		putValue(Action.NAME, "Agregar Donativo");
		putValue(Action.SHORT_DESCRIPTION, "Agregar nuevo CFDI de donativo");
	}

	protected void doAction(final ActionEvent event) {
		panel.agregarDonativo();
	}
}
