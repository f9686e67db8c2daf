/*
 * Runnable that swaps the DTO from one payroll calculation result into the owner's table model.
 * Unlike the insert task, it does not call refreshView afterwards.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoNominaDto;

class PojoUpdateTask implements Runnable {
	final ResultadoCalculoNominaDto dto;
	final CalculoNominaTask panel;
	PojoUpdateTask(CalculoNominaTask task, ResultadoCalculoNominaDto result) {
		panel = task;
		dto = result;
	}
	@Override
	public void run() {
		panel.owner.getTable().getPojoModel().updatePojo(dto.getCalculoDto());
	}
}
