/*
 * Runnable that executes the wrapped CalculoTask when it runs, so the task can be handed to
 * anything that accepts a Runnable.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.cofac.dialogs2.CalculoTask;

class CloseSessionTask implements Runnable {

	final StampAndSendIngresoTask owner;
	final CalculoTask target;
	
	CloseSessionTask(StampAndSendIngresoTask owner, CalculoTask target) {
		this.owner = owner;
		this.target = target;
	}
	
	@Override
	public void run() {
		this.target.execute();
	}

}
