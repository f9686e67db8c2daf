/*
 * Action that delegates to a SeveranceView's sendLiquidationCfdis. init only sets its name,
 * tooltip and icon and never changes the enabled flag.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class SendToCompanyAction extends BaseAction {
	final SeveranceView owner;
	
	SendToCompanyAction(SeveranceView owner) {
		super(owner.getContext().getWindow());
		this.owner = owner;
		
	}
	
	@Override
	protected void init() {
		this.putValue(Action.NAME, "Enviar a la Empresa");
		this.putValue(Action.SHORT_DESCRIPTION, "Enviar los CFDI's generados a la Empresa");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/building.png"));
	}

	@Override
	protected void doAction(ActionEvent e) {
		// No selection or ready-state check is made before delegating to the view.
		this.owner.sendLiquidationCfdis();
	}

}
