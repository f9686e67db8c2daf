/*
 * Wraps a single createPoliza call on the parent task's owner as a compute task, using the
 * parent's shared state.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.util2.ComputeTask;

import java.util.concurrent.atomic.AtomicInteger;

class CobroRowTask extends ComputeTask {
    final AtomicInteger rowIndex;
    final CreatePoliciesTask parent;

    CobroRowTask(CreatePoliciesTask parent, AtomicInteger rowIndex) {
        this.parent = parent;
        this.rowIndex = rowIndex;
    }

    public Boolean evaluateRow() {
        // The shared counter is read when compute runs, not when the task is built; index 0 is
        // sent as position 1 of items.size().
        return parent.owner.createPoliza(parent.view, (CobroRealizadoDto) parent.items.get(rowIndex.get()), rowIndex.get() + 1, parent.items.size(), parent.title, parent.flagA, parent.flagB, parent.callback, true);
    }

    @Override
    public Object compute() {
        return evaluateRow();
    }
}
