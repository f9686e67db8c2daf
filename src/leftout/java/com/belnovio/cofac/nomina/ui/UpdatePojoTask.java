/*
 * Swing-thread task that pushes an updated settlement DTO into the owner's table model through
 * updatePojo, reaching the table via the controller's owner field.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;

class UpdatePojoTask implements Runnable {
    final CalculoFiniquitoDto settlement;
    final StampSeveranceTask controller;

    UpdatePojoTask(StampSeveranceTask controller, CalculoFiniquitoDto settlement) {
        this.controller = controller;
        this.settlement = settlement;
    }

    public void run() {
        controller.owner.getTable().getPojoModel().updatePojo(settlement);
    }
}
