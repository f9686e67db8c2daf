/*
 * Action listener that makes DownloadTypeDialog2 recompute its field states on every action event
 * it receives.
 */
package com.belnovio.cofac.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RefreshActionListener implements ActionListener {

	final DownloadTypeDialog2 dialog;

	RefreshActionListener(DownloadTypeDialog2 downloadtypedialog2) {
		super();
		dialog = downloadtypedialog2;
	}

	public void actionPerformed(ActionEvent ae) {
		dialog.updateFieldStates();
	}
}
