/*
 * Runnable that puts an updated CfdiNominaDto into the vigentes table model of the dialog held by
 * its StampNominaTask owner.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.dto.empresa.nominas.CfdiNominaDto;

class PojoUpdateTask implements Runnable {
    final CfdiNominaDto dto;
    final StampNominaTask owner;

    PojoUpdateTask(StampNominaTask owner, CfdiNominaDto dto) {
        this.owner = owner;
        this.dto = dto;
    }

    @Override
    public void run() {
        this.owner.dialog.getVigentesTable().getPojoModel().updatePojo(dto);
    }
}
