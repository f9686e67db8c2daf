package com.belnovio.cofac.Con.dialogs2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Re-evaluates the SearchBackupAction's enabled state each time the backup check box changes.
 */
class EnabledUpdateListener implements ActionListener {

	final SearchBackupAction owner;

	EnabledUpdateListener(SearchBackupAction owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		owner.setEnabled(owner.checkEnabled());
	}
}
