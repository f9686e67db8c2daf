/*
 * Licensed action that sends the generated CFDIs to the company through the panel's
 * sendLiquidacion.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class SendToCompanyAction2 extends LicensedAction {
	final IndemnizacionView panel;

	SendToCompanyAction2(final IndemnizacionView panel) {
		super(panel.getLicenseContext().getLicense());
		this.panel = panel;

	}

	@Override
	protected void initialize() {
		// Only the name, tooltip and icon are set; no enabled rule, observer or selection listener
		// is declared here.
		this.putValue(NAME, "Enviar a la Empresa");
		this.putValue(SHORT_DESCRIPTION, "Enviar los CFDI's generados a la Empresa");
		this.putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/building.png"));
	}

	@Override
	protected void perform(ActionEvent e) {
		this.panel.sendLiquidacion();
	}
}
