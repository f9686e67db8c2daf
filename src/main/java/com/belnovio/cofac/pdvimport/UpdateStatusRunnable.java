/*
 * Runnable, posted to the Swing thread by UpdateTask, that sets the progress dialog's title and
 * message before the update is applied.
 */
package com.belnovio.cofac.pdvimport;

import com.belnovio.cofac.Con.dialogs2.ProgressDialog;

class UpdateStatusRunnable implements Runnable {
    final UpdateTask task;
    final ProgressDialog progDialog;

    UpdateStatusRunnable(UpdateTask task, ProgressDialog progDialog) {
        this.task = task;
        this.progDialog = progDialog;
    }

    @Override
    public void run() {
        progDialog.updateTitleAndMessages("Actualizador", "Verificando el actualizador");
    }
}
