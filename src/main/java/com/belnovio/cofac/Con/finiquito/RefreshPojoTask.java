/*
 * Passes the calculation DTO held in a payroll result to updatePojo on the pojo model of the table
 * reached through the owner task's field t.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoNominaDto;

class RefreshPojoTask implements Runnable {
    final CalculoNominaTask owner;
    final ResultadoCalculoNominaDto dto;

    RefreshPojoTask(CalculoNominaTask owner, ResultadoCalculoNominaDto dto) {
        super();
        this.owner = owner;
        this.dto = dto;
    }

    @Override
    public void run() {
        owner.t.getTable().getPojoModel().updatePojo(dto.getCalculoDto());
    }
}
