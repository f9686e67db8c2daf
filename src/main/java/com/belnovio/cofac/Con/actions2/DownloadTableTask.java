/*
 * Background job that runs CofacCatalogSync.importUmi with the owner panel's services, then
 * schedules a RefreshTableTask on the event dispatch thread, and hides the progress dialog at the
 * end in every case.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.util2.CofacCatalogSync;
import com.belnovio.cofac.util2.SwingInvoker;

class DownloadTableTask implements Runnable {

    final int seconds;
    final ProgressDialog updater;
    final UmiPanel owner;

    DownloadTableTask(UmiPanel owner, int seconds, ProgressDialog updater) {
        this.owner = owner;
        this.seconds = seconds;
        this.updater = updater;
    }

    @Override
    public void run() {
        // short pause before the import starts
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            // no-op
        }
        try {
            CofacCatalogSync.importUmi(owner.getCompanyService(), owner.getAppService(), seconds, updater);
            // refresh the table on the event dispatch thread
            SwingInvoker.runOnEdt(new RefreshTableTask(this));
        } finally {
            // This runs in finally, so the dialog closes even when the import throws; in that case
            // the refresh is skipped and the exception propagates out of run.
            updater.hideProgress();
        }
    }
}
