package com.belnovio.cofac.ingreso.actions;

/**
* Useful task to reset this tab data.
* 
*/
class ResetValidationTask implements Runnable {

	final ValidateCfdiStatusTask task;

	ResetValidationTask(final ValidateCfdiStatusTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		// Runs on the Swing thread after the validation loop ends, however it ends.
		task.panel.reset();
	}
}
