/*
 * Action that triggers sendExcelToCompany on a SettlementCalcView. It has no enabling rule of its
 * own, so init sets only its name, tooltip and icon.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class SendExcelByMailAction extends BaseAction {
	final SettlementCalcView owner;
	
	SendExcelByMailAction(SettlementCalcView owner) {
		super(owner.getContext().getWindow());
		this.owner = owner;
	}
	
	@Override
	protected void init() {
		this.putValue(Action.NAME, "Enviar a la Empresa");
		this.putValue(Action.SHORT_DESCRIPTION, "Envia por correo el c\u00e1lculo exportado en excel");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/building.png"));
	}

	@Override
	protected void doAction(ActionEvent e) {
		// Delegates straight to the view, with no selection or ready-state check made here.
		this.owner.sendExcelToCompany();
	}

}
