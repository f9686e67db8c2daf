/*
 * Resets the owning panel once CFDI validation ends, run later through SwingInvoker.
 */
package com.belnovio.cofac.Con.actions3;

class ResetAfterValidationTask implements Runnable {
	final CfdiValidationTask2 task;

	ResetAfterValidationTask(CfdiValidationTask2 task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.owner.reset();
	}
}
