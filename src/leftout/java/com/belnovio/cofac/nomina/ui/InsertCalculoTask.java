/*
 * Swing task that inserts a finished calculation's DTO into the table of the CalcularNominaTask's
 * ventana and then refreshes that view.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoNominaDto;

class InsertCalculoTask implements Runnable {

  final ResultadoCalculoNominaDto resultado;
  final CalcularNominaTask owner;

  InsertCalculoTask(CalcularNominaTask calcularNominaTask, ResultadoCalculoNominaDto resultado) {
    this.owner = calcularNominaTask;
    this.resultado = resultado;
  }

  @Override
  public void run() {
    owner.ventana.getTable().getPojoModel()
        .insertPojo(resultado.getCalculoDto());
    owner.ventana.refreshView();
  }
}
