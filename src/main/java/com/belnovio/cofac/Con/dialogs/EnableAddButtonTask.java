package com.belnovio.cofac.Con.dialogs;

/**
 * Runnable that re-enables the dialog's close action when run.
 */
class EnableAddButtonTask implements Runnable {

	final TextAreaDialog d;

	EnableAddButtonTask(TextAreaDialog d) {
		this.d = d;
	}

	@Override
	public void run() {
		d.getCloseAction().setEnabled(true);
	}

}
