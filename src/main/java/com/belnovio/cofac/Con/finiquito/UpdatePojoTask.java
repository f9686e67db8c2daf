/*
 * Carries one stamped calculation DTO from a TimbrarTask and, when run, passes it to updatePojo on
 * the pojo model of the owner panel's table.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;

class UpdatePojoTask implements Runnable {

    UpdatePojoTask(TimbrarTask owner, CalculoFiniquitoDto dto) {
        this.owner = owner;
        this.dto = dto;
    }

    final TimbrarTask owner;
    final CalculoFiniquitoDto dto;

    /**
     * Pushes the stamped calculation into the table model; it must run on the event dispatch thread.
     */
    @Override
    public void run() {
        owner.panel.getTable().getPojoModel().updatePojo(dto);
    }
}
