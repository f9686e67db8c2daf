package com.belnovio.cofac.articulo69;

/**
 * Calls reset on the owner of the finished GenerateTask, which queues this on the Swing thread.
 */
class ResetAfterTask implements Runnable {
    final GenerateTask task;

    ResetAfterTask(GenerateTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.owner.reset();
    }
}
