/*
 * Relays every action event to the download type dialog's updateDayFilterState so that the day
 * filter follows the current choice.
 */
package com.belnovio.cofac.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ShowActionListener implements ActionListener {
	final DownloadTypeDialog2 owner;

	ShowActionListener(DownloadTypeDialog2 owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		owner.updateDayFilterState();
	}
}
