/*
 * Background job that runs CofacCatalogSync.importSubsidioEmpleo2024 for one year and then queues
 * a ResetTableTask on the Swing thread. The progress dialog is hidden in the finally block, so it
 * closes even if the import throws. The reset is queued only after the import returns normally.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.util2.CofacCatalogSync;
import com.belnovio.cofac.util2.SwingInvoker;

class DownloadUmaTask implements Runnable {

    final int year;
    final ProgressDialog progressDialog;
    final SubsidyTablePanel owner;

    DownloadUmaTask(SubsidyTablePanel owner, int year, ProgressDialog progressDialog) {
        this.owner = owner;
        this.year = year;
        this.progressDialog = progressDialog;
    }

    @Override
    public void run() {
        try {
            // An interrupt during this half-second wait is swallowed, and the import still runs.
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }

        try {
            CofacCatalogSync.importSubsidioEmpleo2024(owner.getCompanyService(), owner.getAppService(), year, progressDialog);
            SwingInvoker.invokeLater(new ResetTableTask(this));
        } finally {
            progressDialog.hideProgress();
        }
    }
}
