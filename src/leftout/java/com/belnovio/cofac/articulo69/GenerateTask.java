/*
 * Background job that pauses for half a second, then runs FiscalDataSync.syncSubsidioEmpleo for
 * the given month with the owner's two services and the progress dialog. After that it queues a
 * ResetAfterTask on the Swing thread so the owner reloads.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.cofac.accounting2.FiscalDataSync;
import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.cofac.empresa.ui.progress.ProgressDialog;

class GenerateTask implements Runnable {
    final int month;
    final ProgressDialog progressDialog;
    final SubsidyTables owner;

    GenerateTask(SubsidyTables owner, int month, ProgressDialog progressDialog) {
        this.owner = owner;
        this.month = month;
        this.progressDialog = progressDialog;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }
        try {
            FiscalDataSync.syncSubsidioEmpleo(owner.getService(), owner.getDataService(), month,
                    progressDialog);
            SwingInvoker.invokeLater(new ResetAfterTask(this));
        } finally {
            // Runs even when the sync throws, so the dialog always closes; the reset is queued
            // only after a successful sync.
            progressDialog.close();
        }
    }
}
