/*
 * Runnable that hides the given ProgressDialog when run.
 */
package com.belnovio.cofac.Con.dialogs2;

class HideDialogTask implements Runnable {

	final ProgressDialog dialog;

	HideDialogTask(ProgressDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void run() {
		dialog.setVisible(false);
	}
}
