/*
 * Worker that creates accounting entries for a list of pagos in order while driving a
 * ProgressDialog. For each index it updates the subtitle and progress bar, then runs a
 * CrearPolizaCallable through SwingInvoker.computeAndWait. The callable shares the loop's
 * AtomicInteger, so it reads the current index. The first false result stops the loop, and the
 * dialog is hidden on every exit.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.util2.ComputeTask;
import com.belnovio.cofac.util2.PolizaTemplates;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.cofac.dto.xdata.CuentaPorPagarBancosCrearPolizaXdata;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

class CrearPolizasTask implements Runnable {
    final ProgressDialog owner;
    final List pagos;
    final CuentaPorPagarBancosCrearPolizaXdata xdata;
    final PolizaTemplates templates;
    final EgresosRealizadosPanel panel;

    CrearPolizasTask(EgresosRealizadosPanel panel, ProgressDialog owner, List pagos, CuentaPorPagarBancosCrearPolizaXdata xdata, PolizaTemplates templates) {
        this.panel = panel;
        this.owner = owner;
        this.pagos = pagos;
        this.xdata = xdata;
        this.templates = templates;
    }

    public void run() {
        try {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            // The bar switches from indeterminate to a fixed range of pagos.size(). With three
            // pagos it shows 1, 2 and 3 as each entry starts.
            owner.setSubtitle("Creando póliza 0/" + pagos.size());
            owner.setProgressIndeterminate(false);
            owner.setProgressMaximum(pagos.size());
            final AtomicInteger counter = new AtomicInteger();
            for (; counter.get() < pagos.size(); counter.getAndIncrement()) {
                owner.setSubtitle(String.format("Creando póliza %s/%s", counter.get() + 1, pagos.size()));
                owner.setProgress(counter.get() + 1);
                final ComputeTask task = new CrearPolizaCallable(this, counter);
                // The loop waits for each result before incrementing the counter, so the callable
                // never sees the next index early.
                SwingInvoker.computeAndWait(task);
                final boolean result = (Boolean) task.getResult();
                // A false result ends the whole batch, and later pagos are not attempted.
                if (!result) {
                    return;
                }
            }
        } finally {
            // hideProgress always runs, whether the loop completes, stops on a failure or throws.
            owner.hideProgress();
        }
    }
}
