/*
 * Runnable that hides the progress component of its RegisterLicenceTask owner when run.
 */
package com.belnovio.cofac.Con.actions;

class HideDialogTask implements Runnable {
	final RegisterLicenceTask owner;
	HideDialogTask(RegisterLicenceTask owner) {
		this.owner = owner;
	}
	@Override
	public void run() { 
		this.owner.progress.setVisible(false);
	}
}
