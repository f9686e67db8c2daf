/*
 * Forwards every action event it receives to CompanyDialog.onBackupToggled, ignoring the event's
 * source and details.
 */
package com.belnovio.cofac.Con.dialogs2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SelectionListener implements ActionListener {

	final CompanyDialog owner;

	SelectionListener(CompanyDialog owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		owner.onBackupToggled();
	}
}
