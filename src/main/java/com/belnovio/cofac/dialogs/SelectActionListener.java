/*
 * Relays every action event to the download type dialog's updateModeFields so its mode-dependent
 * fields are refreshed.
 */
package com.belnovio.cofac.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SelectActionListener implements ActionListener {
	final DownloadTypeDialog4 owner;

	SelectActionListener(DownloadTypeDialog4 owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		owner.updateModeFields();
	}
}
