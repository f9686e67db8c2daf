/*
 * Action listener that switches the owning ConfigContext into editable mode on any action event;
 * it never turns editing back off.
 */
package com.belnovio.cofac.config.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EditModeListener implements ActionListener {
	
	final ConfigContext owner;
	
	EditModeListener(final ConfigContext owner) {
		this.owner = owner;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		owner.setEditable(true);
	}
}
