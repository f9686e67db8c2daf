/*
 * Runnable that puts the calculation taken from one payroll calculation result into the
 * calculations table of the owning task's panel, replacing that row.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoNominaDto;

class ResultadoCalculoUpdateTask implements Runnable {

	final CalculoNominaTask2	owner;
	final ResultadoCalculoNominaDto resultado;

	ResultadoCalculoUpdateTask(CalculoNominaTask2 owner, ResultadoCalculoNominaDto resultado) {
		this.owner = owner;
		this.resultado = resultado;
	}

	@Override
	public void run() {
		owner.panel.getCalculosTable().getPojoModel().updatePojo(resultado.getCalculoDto());
	}
	
}
