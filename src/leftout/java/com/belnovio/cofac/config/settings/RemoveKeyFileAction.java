/*
 * Makes the owning SatAccessPanel clear a file with the flag false, the opposite of the true flag
 * passed by the CER file actions; no enabled-state logic is kept here.
 */
package com.belnovio.cofac.config.settings;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

class RemoveKeyFileAction extends DefaultAction {

	final SatAccessPanel owner;

	RemoveKeyFileAction(SatAccessPanel owner) {
		this.owner = owner;
	}

	@Override
	protected void init() {
		putValue(NAME, "Quitar archivo KEY");
		putValue(SHORT_DESCRIPTION, "Quitar el archivo KEY asignado");
	}

	@Override
	protected void doAction(ActionEvent e) {
		owner.clearFile(false);
	}

}
