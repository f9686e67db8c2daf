/*
 * Wraps a call to cleanup on the given CalculoTask in a Runnable, so the cleanup can be passed
 * along and run as its own step.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.dialogs2.CalculoTask;

class CleanupTask implements Runnable {
    final ComprobanteEnvioTask owner;
    final CalculoTask task;

    CleanupTask(ComprobanteEnvioTask owner, CalculoTask task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public void run() {
        task.cleanup();
    }
}
