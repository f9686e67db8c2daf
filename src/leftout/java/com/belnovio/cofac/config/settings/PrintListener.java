/*
 * Action listener that calls addTaxAmount on the owning NominaConfigPanel for each action event,
 * regardless of the event's source or command.
 */
package com.belnovio.cofac.config.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PrintListener implements ActionListener {
	
	final NominaConfigPanel owner;
	
	PrintListener(final NominaConfigPanel owner) {
		this.owner = owner;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		owner.addTaxAmount();
	}
}
