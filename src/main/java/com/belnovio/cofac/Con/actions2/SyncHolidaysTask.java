/*
 * Background job that pauses half a second, then runs CofacCatalogSync.importIsrRetenciones for
 * the stored year using the panel's company and app services and the progress dialog. On a normal
 * return it queues a ResetViewTask built with this task.
 */
package com.belnovio.cofac.Con.actions2;

class SyncHolidaysTask implements Runnable {

    @Override
    public void run() {
        try {
            // An interrupt during this pause is swallowed, and the import still runs.
            Thread.sleep(500L);
        } catch (InterruptedException ex) {
        }
       
        try {
            com.belnovio.cofac.util2.CofacCatalogSync.importIsrRetenciones(isrRetencionesPanel.getCompanyService(), isrRetencionesPanel.getAppService(), year, progressDialog);
            // The view reset is queued only when the import returns normally. hideProgress runs
            // whether the import succeeds or throws.
            com.belnovio.cofac.util2.SwingInvoker.invokeLater(new ResetViewTask(this));
        }finally {
           progressDialog.hideProgress();
           
        }
    }

     
   final IsrRetencionesPanel isrRetencionesPanel;
    final int year;
    final com.belnovio.cofac.Con.dialogs2.ProgressDialog progressDialog;

    SyncHolidaysTask(IsrRetencionesPanel isrRetencionesPanel, int year, com.belnovio.cofac.Con.dialogs2.ProgressDialog progressDialog) {
        this.isrRetencionesPanel = isrRetencionesPanel;
        this.year = year;
        this.progressDialog = progressDialog;
    }
}
