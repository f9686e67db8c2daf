package com.belnovio.cofac.Con.actions2;

/**
 * Reinicia el componente asociado a la tarea de importación
 */
class ResetTask2 implements Runnable {

    ResetTask2(ImportDownloadTask owner) {
        this.owner = owner;
    }

    final ImportDownloadTask owner;

    @Override
    public void run() {
        // Reaches the panel through the task's owner field, so that field must be set.
        owner.owner.reset();
    }
}
