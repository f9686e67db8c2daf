/*
 * Action labelled "Enviar a Empleados" that forwards to the panel's enviarCfdisCorreo. Its init
 * only sets the name, description and icon, and it registers no listener or enabled rule, so this
 * class never changes its enabled state.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class SendToEmployeesAction3 extends BaseAction {

	private final PayrollCalculationPanel controller;

	SendToEmployeesAction3(final PayrollCalculationPanel controller) {
		super(controller.getContextHolder().getResources());
		this.controller = controller;
	}

	@Override
	protected void init() {
		this.putValue(Action.NAME, "Enviar a Empleados");
		this.putValue(Action.SHORT_DESCRIPTION, "Enviar el CFDI generado a cada empleado");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/group.png"));
	}

	@Override
	protected void doAction(final ActionEvent e) {
		this.controller.enviarCfdisCorreo();
	}
}
