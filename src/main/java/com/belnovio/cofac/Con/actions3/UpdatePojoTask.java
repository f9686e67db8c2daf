/*
 * Runnable that, when run, pushes a refreshed IngresoDto into the stamping task's panel table
 * model through updatePojo.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.IngresoDto;

class UpdatePojoTask implements Runnable {

    UpdatePojoTask(StampingTask owner, IngresoDto ingreso) {
        this.owner = owner;
        this.dto = ingreso;
    }

    final StampingTask owner;
    final IngresoDto dto;

    @Override
    public void run() {
        owner.panel.getTable().getPojoModel().updatePojo(dto);
    }
}
