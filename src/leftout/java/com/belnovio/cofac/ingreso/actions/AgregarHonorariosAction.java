/*
 * Action for adding a recibo de honorarios CFDI: it sets its label and tooltip and, when fired,
 * delegates to CfdiCreateAction.startHonorarios.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public final class AgregarHonorariosAction extends DefaultAction {

	final CfdiCreateAction owner;
	
	protected AgregarHonorariosAction(CfdiCreateAction owner) {
		this.owner = owner;
	}
	
	@Override
	public void init() {
		// The enabled state is fixed at init from the inherited checkEnabled.
		this.setEnabled(this.checkEnabled());
		this.putValue(Action.NAME, "Agregar R. Honorarios");
		this.putValue(Action.SHORT_DESCRIPTION, "Agregar nuevo CFDI de recibo de honorarios");
	}

	@Override
	protected void doAction(ActionEvent e) {
		this.owner.startHonorarios();
	}

}
