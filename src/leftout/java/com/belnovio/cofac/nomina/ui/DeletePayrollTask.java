/*
 * Runnable that removes the owning cancel task's calculation, owner.calculo, from the pojo model
 * of owner.ventana's table.
 */
package com.belnovio.cofac.nomina.ui;

class DeletePayrollTask implements Runnable {

	private final CancelarCalculoNominaTask owner;

	DeletePayrollTask(final CancelarCalculoNominaTask cancelarCalculoNominaTask) {
		owner = cancelarCalculoNominaTask;
	}

	@Override
	public void run() {
		owner.ventana.getTable().getPojoModel().deletePojo(owner.calculo);
	}
}
