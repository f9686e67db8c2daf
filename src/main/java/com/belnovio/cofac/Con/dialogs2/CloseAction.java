/*
 * Action labelled Aceptar whose only effect is calling closeDialog on the UpdateInstalledDialog
 * given at construction.
 */
package com.belnovio.cofac.Con.dialogs2;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class CloseAction extends DefaultAction {

	final UpdateInstalledDialog dialog;

	CloseAction(UpdateInstalledDialog dialog) {
		this.dialog = dialog;
	}

	protected void init() {
		putValue(Action.NAME, "Aceptar");
		putValue(Action.SHORT_DESCRIPTION, "Cerrar el diálogo");
	}

	protected void doAction(ActionEvent e) {
		dialog.closeDialog();
	}
}
