/*
 * Defines an "Enviar" action that calls ActivoFijoDepreciacionDialog.sendByEmail. Its description
 * says this emails the fixed-asset depreciation Excel file. It has no enabled check or listeners.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class SendExcelAction extends DefaultAction {
	final ActivoFijoDepreciacionDialog owner;

	SendExcelAction(ActivoFijoDepreciacionDialog dialog) {
		owner=dialog;
	}

	@Override
	public void init() {
		putValue(Action.NAME, "Enviar");
		putValue(Action.SHORT_DESCRIPTION, "Enviar por correo electrónico el archivo de excel de la depreciación del activo fijo");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/email_go.png"));
	}

	@Override
	protected void doAction(final ActionEvent e) {
		owner.sendByEmail();
	}
}
