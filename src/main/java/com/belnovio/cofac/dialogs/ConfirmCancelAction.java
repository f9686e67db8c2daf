/*
 * Action labelled as confirming cancellation of the selected CFDIs. Triggering it only calls
 * setMotivo("Confirmar") on SolicitudesProcesoDialog, and everything after that is up to that
 * dialog.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class ConfirmCancelAction
		extends DefaultAction {
	final SolicitudesProcesoDialog dialog;

	ConfirmCancelAction(SolicitudesProcesoDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	protected void init () {
		putValue(NAME, "Confirmar (Cancelarlos)");
		putValue(SHORT_DESCRIPTION, "Confirmar la cancelación de los CFDIs seleccionados");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/accept.png"));
	}

	@Override
	public void doAction (ActionEvent e) {
		this.dialog.setMotivo("Confirmar");
	}
}
