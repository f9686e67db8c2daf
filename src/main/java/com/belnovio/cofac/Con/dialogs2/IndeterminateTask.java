/*
 * Runnable that switches the owner's progress bar into or out of indeterminate mode, using the
 * flag given at construction.
 */
package com.belnovio.cofac.Con.dialogs2;

class IndeterminateTask implements Runnable {

	final boolean indeterminate;
	final ProgressDialog owner;

	IndeterminateTask(ProgressDialog owner,boolean indeterminate){
		this.owner=owner;
		this.indeterminate=indeterminate;
	}

	@Override
	public void run() {
		owner.progressBar.setIndeterminate(indeterminate);
	}
}
