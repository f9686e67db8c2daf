/*
 * Puts every sale of an InvoiceStampTask back into the owner's table model, so each row shows the
 * XML id and UUID set during stamping.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.ventas.VentaDto;

import java.util.List;

class SalesUpdateTask implements Runnable {

    final InvoiceStampTask task;

    SalesUpdateTask(InvoiceStampTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        for (VentaDto dto : (List<VentaDto>) task.sales) {
            task.owner.getTable().getPojoModel().updatePojo(dto);
        }
    }
}
