/*
 * Task that creates the policy for one payable account. It passes that account, its one-based
 * position, the total count, the parent's xdata and templates, and true to the panel's
 * createPolicyForAccount, returning that call's result. The AtomicInteger is shared with the
 * caller, which sets the position before compute runs.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.util2.ComputeTask;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;

import java.util.concurrent.atomic.AtomicInteger;

class ProcesarPasivoTask extends ComputeTask {

    final CrearPolizasXdataTask parent;
    final AtomicInteger index;

    ProcesarPasivoTask(CrearPolizasXdataTask parent, AtomicInteger index) {
        this.parent = parent;
        this.index = index;
    }

    @Override
    public Boolean compute() {
        // For example, index 2 with 5 items processes items.get(2), reported as position 3 of 5.
        // The cast assumes every item is a CuentaPorPagarDto.
        return parent.panel.createPolicyForAccount(
                parent.progress,
                (CuentaPorPagarDto) parent.items.get(index.get()),
                index.get() + 1,
                parent.items.size(),
                parent.xdata,
                parent.templates,
                true
        );
    }
}
