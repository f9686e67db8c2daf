/*
 * Runnable that sets the owner's progress bar to the value captured at construction.
 */
package com.belnovio.cofac.Con.dialogs2;

class ProgressValueTask implements Runnable {

	final int value;
	final ProgressDialog owner;

	ProgressValueTask(ProgressDialog owner,int value){
		this.owner=owner;
		this.value=value;
	}

	@Override
	public void run() {
		owner.progressBar.setValue(value);
	}
}
