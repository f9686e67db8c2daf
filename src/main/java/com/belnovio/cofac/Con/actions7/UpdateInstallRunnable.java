/*
 * Update flow run on a worker thread. After a short pause it asks the ReportFactory for a
 * FileSyncPlan. If a plan is returned, it asks the user on the Swing side and applies the plan on
 * confirmation; otherwise it reports that no update is pending. The progress dialog is hidden on
 * every exit path, including exceptions.
 */
package com.belnovio.cofac.Con.actions7;

import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.checker.FileSyncPlan;
import com.belnovio.cofac.facade2.ReportFactory;
import com.belnovio.cofac.util2.SwingInvoker;

import javax.swing.JOptionPane;

/**
 * Ejecutar el flujo de actualización
 */
class UpdateInstallRunnable implements Runnable {

    final ProgressDialog progress;
    final ReportFactory bean;
    final UpdateCheckAction owner;

    UpdateInstallRunnable(UpdateCheckAction owner, ProgressDialog progressDialog, ReportFactory reportFactory) {
        this.owner = owner;
        this.progress = progressDialog;
        this.bean = reportFactory;
    }

    @Override
    public void run() {
        try {
            // Gives the starting action time to set the dialog's title before progress is driven;
            // an interrupt only shortens the wait.
            Thread.sleep(500L);
        } catch (InterruptedException ignore) {
        }
        try {
            progress.setProgressIndeterminate(true);
            // A null plan means nothing to install and leads to the no-update message.
            FileSyncPlan syncPlan = bean.createReport(progress, "user");
            if (syncPlan != null) {
                UpdateConfirmDialog confirmDialog = new UpdateConfirmDialog(this);
                SwingInvoker.invokeNow(confirmDialog);
                // The result is read right after invokeNow. OK in the confirm dialog has the same
                // value as YES_OPTION, so choosing OK installs the update.
                int installUpdate = (Integer) confirmDialog.getResult();
                if (installUpdate == JOptionPane.YES_OPTION) {
                    bean.fillReport(progress, syncPlan, owner.screenManager);
                }
            } else {
                SwingInvoker.invokeNow(new NoUpdateRunnable(this));
            }
        } finally {
            progress.hideProgress();
        }
    }

}
