/*
 * Action labelled "Enviar a la Empresa" that forwards to the panel's enviarExcelEmpresa. Unlike
 * the selection-based actions around it, its init sets no enabled rule and registers no listener,
 * so this class never changes its enabled state.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class SendToCompanyAction4 extends BaseAction {

	private final PayrollCalculationPanel controller;

	SendToCompanyAction4(final PayrollCalculationPanel controller) {
		super(controller.getContextHolder().getResources());
		this.controller = controller;
	}

	@Override
	protected void init() {
		this.putValue(Action.NAME, "Enviar a la Empresa");
		this.putValue(Action.SHORT_DESCRIPTION, "Envia por correo el cálculo exportado en excel");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/building.png"));
	}

	@Override
	protected void doAction(final ActionEvent e) {
		this.controller.enviarExcelEmpresa();
	}
}
