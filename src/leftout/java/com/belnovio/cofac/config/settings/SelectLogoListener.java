/*
 * Action listener that calls updateEmpresarialFields on the owning TaxSettingsPanel for each
 * action event, without looking at the event itself.
 */
package com.belnovio.cofac.config.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SelectLogoListener implements ActionListener {
	
	final TaxSettingsPanel owner;
	
	SelectLogoListener(final TaxSettingsPanel owner) {
		this.owner = owner;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		owner.updateEmpresarialFields();
	}
}
