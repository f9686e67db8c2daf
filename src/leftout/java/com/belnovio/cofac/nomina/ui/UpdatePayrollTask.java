/*
 * Runnable that, when run, passes result.getCalculoDto() to updatePojo on the pojo model of the
 * owner's ventana table.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoNominaDto;

class UpdatePayrollTask implements Runnable {

	private final ResultadoCalculoNominaDto result;
	private final CalcularNominaTask owner;

	UpdatePayrollTask(final CalcularNominaTask owner, final ResultadoCalculoNominaDto result) {
		this.owner = owner;
		this.result = result;
	}

	@Override
	public void run() {
		owner.ventana.getTable().getPojoModel().updatePojo(result.getCalculoDto());
	}

}
