/*
 * Listener that only forwards each action event to RemotoUserDialog.updatePasswordFields, so all
 * refresh logic for the password fields stays in that dialog.
 */
package com.belnovio.cofac.Con.addenda.attribute;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ConfigButtonListener implements ActionListener {

	final RemotoUserDialog dialog;

	ConfigButtonListener(RemotoUserDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		dialog.updatePasswordFields();
	}
}
