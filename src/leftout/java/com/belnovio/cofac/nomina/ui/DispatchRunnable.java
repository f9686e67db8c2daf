/*
 * Wraps a CalculoTask so that running this Runnable, for example through an invoker, just calls
 * the task's execute.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.dialogs2.CalculoTask;

class DispatchRunnable implements Runnable {

	final StampPayrollTask owner;
	final CalculoTask tarea;
	
	DispatchRunnable(StampPayrollTask owner, CalculoTask tarea) {
		this.owner = owner;
		this.tarea = tarea;
	}

	@Override
	public void run() {
		tarea.execute();
	}

	
	
}
