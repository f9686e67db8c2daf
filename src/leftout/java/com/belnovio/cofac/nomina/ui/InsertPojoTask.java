/*
 * Runnable that adds one calculation result's DTO to the panel's table model and then refreshes
 * the view. The refresh comes second so it sees the new row.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoNominaDto;

class InsertPojoTask implements java.lang.Runnable {
	final ResultadoCalculoNominaDto dto;
	final CalculoNominaTask2 task;
	InsertPojoTask(CalculoNominaTask2 parent, ResultadoCalculoNominaDto result) {
		task = parent;
		dto = result;
	}
	@Override
	public void run() {
		task.panel.getTable().getPojoModel().insertPojo(dto.getCalculoDto());
		task.panel.refreshView();
	}
}
