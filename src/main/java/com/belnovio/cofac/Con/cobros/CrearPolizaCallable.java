/*
 * ComputeTask that creates one payment accounting entry for the pago at the shared counter's
 * current index. It passes a one-based position and the total for the progress text.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.util2.ComputeTask;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;

import java.util.concurrent.atomic.AtomicInteger;

class CrearPolizaCallable extends ComputeTask {
    final AtomicInteger counter;
    final CrearPolizasTask task;

    CrearPolizaCallable(CrearPolizasTask task, AtomicInteger counter) {
        this.task = task;
        this.counter = counter;
    }

    public Boolean crearPoliza() {
        // With the counter at 0 and five pagos, this passes the first pago, position 1 and total
        // 5.
        return task.panel.createPagoPoliza(task.owner, (PagoRealizadoDto) task.pagos.get(counter.get()), counter.get() + 1, task.pagos.size(),
                task.xdata, task.templates, true);
    }

    public Object compute() {
        return crearPoliza();
    }
}
