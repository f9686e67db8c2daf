/*
 * Background job that imports the ISR tables for one year through CofacCatalogSync, passing the
 * page's company and app services and the progress dialog. It then queues a reset of the page on
 * the event thread through SwingInvoker. It must run off the event thread, because it sleeps and
 * makes service calls.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.util2.CofacCatalogSync;
import com.belnovio.cofac.util2.SwingInvoker;

/**
 * Runs importIsrProvisiones for one year off the event thread, using the page's services.
 */
class CreateRecordsTask implements Runnable {

    @Override
    public void run() {
        try {
            // Waits 500 ms first. An interruption is ignored and the import still runs.
            Thread.sleep(500L);
        } catch (InterruptedException ex) {
        }

        try {
            CofacCatalogSync.importIsrProvisiones(panel.getCompanyService(), panel.getAppService(), year, progressDialog);
            // The page reset is queued only when the import returns normally. hideProgress runs
            // whether it succeeds or throws.
            SwingInvoker.invokeLater(new ResetDialogTask(this));
        } finally {
            progressDialog.hideProgress();
        }
    }

    /**
     * These three fields are set only by the constructor and read only by run.
     */
    final IsrTablePage panel;
    final int year;
    final ProgressDialog progressDialog;

    CreateRecordsTask(IsrTablePage panel, int year, ProgressDialog progressDialog) {
        this.panel = panel;
        this.year = year;
        this.progressDialog = progressDialog;
    }
}
