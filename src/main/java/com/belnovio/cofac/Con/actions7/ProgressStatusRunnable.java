/*
 * Sets the title and messages of the RustDesk download progress dialog; RustDeskDownloadTask
 * queues it on the Swing thread instead of setting them from its worker.
 */
package com.belnovio.cofac.Con.actions7;

import com.belnovio.cofac.Con.dialogs2.ProgressDialog;

/**
 * Actualizar el contenido de pantalla
 */
class ProgressStatusRunnable implements Runnable {

    final ProgressDialog progress;
    final RustDeskDownloadTask owner;

    ProgressStatusRunnable(RustDeskDownloadTask owner, ProgressDialog prg) {
        this.owner = owner;
        this.progress = prg;
    }

    @Override
    public void run() {
        progress.updateTitleAndMessages("Descargar RustDesk", "RustDesk para Soporte CoFac");
    }

}
