/*
 * Pushes each sale of a finished StampTask into the panel table model through updatePojo, reading
 * the task's package-visible ventas and panel fields.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.dto.empresa.ventas.VentaDto;

import java.util.List;

class UpdateSalesTask
        implements Runnable {

    UpdateSalesTask(final StampTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        for (VentaDto v : (List<VentaDto>) task.ventas) {
            task.panel.getTable().getPojoModel().updatePojo(v);
        }
    }

    final StampTask task;
}
