/*
 * Wraps one payroll calculation as a Runnable that, when run, replaces its row in the calculations
 * table of the owning task's parent panel.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;

class CalculoUpdateTask implements Runnable {
	
	final CalculoNominaDto		calculo;
	final StampPayrollTask	owner;

	CalculoUpdateTask(StampPayrollTask owner, CalculoNominaDto calculo) {
		this.owner = owner;
		this.calculo = calculo;
	}

	@Override
	public void run() {
		owner.parent.getCalculosTable().getPojoModel().updatePojo(calculo);
	}
	
}
