/*
 * Runnable that shows the message in a modal information dialog owned by the progress dialog's
 * parent; UpdateServiceImpl runs it through SwingUtilities.invokeAndWait, so its caller waits
 * until the user closes the dialog.
 */
package com.belnovio.cofac.egreso.importacion;

import com.belnovio.cofac.main.ui.progress.ProgressDialog;

import javax.swing.JOptionPane;

class InfoDialogTask implements Runnable {
    final ProgressDialog progressDialog;
    final String message;
    final UpdateServiceImpl updateServiceImpl;

    InfoDialogTask(UpdateServiceImpl updateServiceImpl, ProgressDialog progressDialog, String message) {
        this.updateServiceImpl = updateServiceImpl;
        this.progressDialog = progressDialog;
        this.message = message;
    }

    @Override
    public void run() {
        JOptionPane.showMessageDialog(this.progressDialog.getParent(), this.message, "Información", JOptionPane.INFORMATION_MESSAGE);
    }
}
