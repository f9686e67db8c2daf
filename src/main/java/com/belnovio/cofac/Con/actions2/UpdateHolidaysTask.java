/*
 * Background job that pauses half a second, then runs CofacCatalogSync.importIsrAnual for the
 * stored year with the panel's company and app services and the progress dialog. Afterwards it
 * queues a ResetPanelTask built with this task.
 */
package com.belnovio.cofac.Con.actions2;

class UpdateHolidaysTask implements Runnable {

    @Override
    public void run() {
        try {
            // An interrupt here is ignored, and the import proceeds anyway.
            Thread.sleep(500L);
        } catch (InterruptedException ex) {
        }
       
        try {
            com.belnovio.cofac.util2.CofacCatalogSync.importIsrAnual(isrAnualPanel.getCompanyService(), isrAnualPanel.getAppService(), year, progressDialog);
            // The panel reset is queued only when the import returns normally. hideProgress runs
            // whether it succeeds or throws.
            com.belnovio.cofac.util2.SwingInvoker.invokeLater(new ResetPanelTask(this));
        }finally {
           progressDialog.hideProgress();
           
        }
    }

     
   final IsrAnualPanel isrAnualPanel;
    final int year;
    final com.belnovio.cofac.Con.dialogs2.ProgressDialog progressDialog;

    UpdateHolidaysTask(IsrAnualPanel isrAnualPanel, int year, com.belnovio.cofac.Con.dialogs2.ProgressDialog progressDialog) {
        this.isrAnualPanel = isrAnualPanel;
        this.year = year;
        this.progressDialog = progressDialog;
    }
}
