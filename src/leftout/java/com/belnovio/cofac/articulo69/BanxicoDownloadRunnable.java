/*
 * Background job for the full Banxico import. It waits briefly, then switches the shared progress
 * dialog to a non-closable, indeterminate state. It asks the owner's service to create or update
 * rates with no date bounds, then posts a table reset and a record-count message to the Swing
 * thread.
 */
package com.belnovio.cofac.articulo69;

import java.util.Date;

import javax.swing.JOptionPane;

import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.cofac.empresa.ui.progress.ProgressDialog;

class BanxicoDownloadRunnable implements Runnable {

    final ProgressDialog progress;
    final RatesPanel owner;

    BanxicoDownloadRunnable(RatesPanel owner, ProgressDialog progress) {
        this.owner = owner;
        this.progress = progress;
    }

    @Override
    public void run() {
        try {
            // RatesPanel.downloadRates starts this thread before calling progress.show, so the
            // pause gives that call time to run first; an interruption is only printed.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            this.progress.setClosable(false);
            this.progress.setIndeterminate(true);
            this.progress.setMessage("Descargando tipos de cambio...");
            // Both dates are null, so no date bounds are given to createOrUpdate.
            final int total = owner.getService().createOrUpdate((Date) null, (Date) null);
            SwingInvoker.invokeLater(() -> {
                owner.reset();
                JOptionPane.showMessageDialog(owner.getOwnerWindow(),
                        "Se crearon " + Integer.toString(total) + " registros",
                        "Mensaje", JOptionPane.INFORMATION_MESSAGE);
            });
        } finally {
            // In finally, so the dialog is closed even when createOrUpdate throws; in that case
            // the reset and the message are skipped.
            progress.close();
        }
    }

}
