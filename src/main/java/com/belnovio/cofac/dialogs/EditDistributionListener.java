/*
 * Forwards every action event it receives to the owning DownloadTypeDialog3 by calling
 * updateTimeEnabled, ignoring the event's contents.
 */
package com.belnovio.cofac.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EditDistributionListener implements ActionListener {

	EditDistributionListener(DownloadTypeDialog3 owner) {
		this.owner = owner;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		owner.updateTimeEnabled();
	}

	final DownloadTypeDialog3 owner; 
}
