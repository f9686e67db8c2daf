/*
 * Runnable that re-enables the RegistryLogDialog's close action when run.
 */
package com.belnovio.cofac.Con.dialogs;

class EnableButtonTask implements Runnable {

	final RegistryLogDialog	d;

	EnableButtonTask(RegistryLogDialog d) {
		this.d = d;
	}

	@Override
	public void run() {
		d.getCloseAction().setEnabled(true);
	}

}
