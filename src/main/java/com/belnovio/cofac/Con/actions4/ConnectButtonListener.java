/*
 * Listener that forwards each button press to the panel's updateAuxCuentasFields(), ignoring the
 * event's contents.
 */
package com.belnovio.cofac.Con.actions4;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ConnectButtonListener implements ActionListener {
	final ContabilidadElectronicaPanel owner;

	ConnectButtonListener(final ContabilidadElectronicaPanel owner) {
		this.owner = owner;
	}

	public void actionPerformed(final ActionEvent e) {
		owner.updateAuxCuentasFields();
	}

}
