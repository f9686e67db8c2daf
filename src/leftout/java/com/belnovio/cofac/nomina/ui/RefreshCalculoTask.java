/*
 * Swing task, posted by CalculoNominaTask when the calculation is not yet in the table, that
 * inserts the calculation DTO into the panel's table model and refreshes the view.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoNominaDto;

class RefreshCalculoTask implements Runnable {

  final ResultadoCalculoNominaDto resultado;
  final CalculoNominaTask owner;

  RefreshCalculoTask(CalculoNominaTask calculoNominaTask, ResultadoCalculoNominaDto resultado) {
    this.owner = calculoNominaTask;
    this.resultado = resultado;
  }

  @Override
  public void run() {
    owner.owner.getTable().getPojoModel()
        .insertPojo(resultado.getCalculoDto());
    owner.owner.refreshView();
  }
}
