package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoNominaDto;

/**
 * Adds the calculation carried by resultado to the panel's table model, then updates the panel's row count.
 * The model insert always comes before the reload.
 */
class InsertarCalculoTask implements Runnable {
    final CalculoNominaTask controller;
    final ResultadoCalculoNominaDto resultado;

    InsertarCalculoTask(CalculoNominaTask controller, ResultadoCalculoNominaDto resultado) {
        this.controller = controller;
        this.resultado = resultado;
    }


    @Override
    public void run() {
        controller.t.getTable().getPojoModel().insertPojo(resultado.getCalculoDto());
        controller.t.refresh();
    }
}
