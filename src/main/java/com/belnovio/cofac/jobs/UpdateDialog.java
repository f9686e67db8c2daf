/*
 * When run, it shows a modal information dialog, parented to the progress dialog's parent, asking
 * the user to press accept to apply the update.
 */
package com.belnovio.cofac.jobs;

import com.belnovio.cofac.Con.dialogs2.ProgressDialog;

import javax.swing.JOptionPane;

class UpdateDialog implements Runnable {
	final Updater owner;
	final ProgressDialog anchor;

	UpdateDialog(final Updater owner, final ProgressDialog anchor) {
		this.owner = owner;
		this.anchor = anchor;
	}

	@Override
	public void run() {
		JOptionPane.showMessageDialog(anchor.getParent(), "Presione aceptar para aplicar la actualización",
				"Información", JOptionPane.INFORMATION_MESSAGE);
	}

}
