/*
 * An ActionListener that forwards every action event to RentalPartidaDialog.onTerceroToggled and
 * ignores the event's source and command.
 */
package com.belnovio.cofac.ingreso.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AddPartidaListener implements ActionListener {

	final RentalPartidaDialog dialog;

	AddPartidaListener(RentalPartidaDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		this.dialog.onTerceroToggled();
	}

}
