/*
 * Relays every action event to the download type dialog's updateEnabledState, keeping no state
 * besides the owner reference.
 */
package com.belnovio.cofac.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ClickActionListener implements ActionListener {
	final DownloadTypeDialog3 owner;

	ClickActionListener(DownloadTypeDialog3 owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		owner.updateEnabledState();
	}
}
