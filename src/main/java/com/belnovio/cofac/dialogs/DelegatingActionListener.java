/*
 * Action listener that makes DownloadTypeDialog4 recompute its day-filter fields on every action
 * event it receives.
 */
package com.belnovio.cofac.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DelegatingActionListener implements ActionListener {

	final DownloadTypeDialog4 dialog;

	DelegatingActionListener(DownloadTypeDialog4 dayFilterDialog) {
		super();
		dialog = dayFilterDialog;
	}

	public void actionPerformed(ActionEvent ae) {
		dialog.updateDayFilterFields();
	}
}
