/*
 * Makes the owning SatAccessPanel load a file with the flag true, the same flag SaveCerFileAction
 * passes; the action keeps no enabled-state logic of its own.
 */
package com.belnovio.cofac.config.settings;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

class AssignCerFileAction extends DefaultAction {

	final SatAccessPanel owner;
	
	AssignCerFileAction(SatAccessPanel owner) {
		this.owner = owner;
	}

	@Override
	protected void init() {
		putValue(NAME, "Asignar archivo CER");
		putValue(SHORT_DESCRIPTION, "Asignar archivo CER");
	}

	@Override
	protected void doAction(ActionEvent e) {
		owner.loadFile(true);
	}

}
