/*
 * Makes the owning SatAccessPanel save a file with the flag true, the same flag
 * AssignCerFileAction passes; unlike the observer-based actions, its enabled state is never
 * recomputed here.
 */
package com.belnovio.cofac.config.settings;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

class SaveCerFileAction extends DefaultAction {

	final SatAccessPanel owner;
		
	SaveCerFileAction(SatAccessPanel owner) {
		this.owner = owner;
	}

	@Override
	protected void init() {
		putValue(NAME, "Guardar archivo CER");
		putValue(SHORT_DESCRIPTION, "Guardar el archivo CER en un directorio");
	}

	@Override
	protected void doAction(ActionEvent e) {
		owner.saveFile(true);
	}

}
