/*
 * Background job that imports the UMA values for one year through CofacCatalogSync, passing along
 * the panel's services and the progress dialog. On success it schedules a table refresh on the
 * Swing thread.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.util2.CofacCatalogSync;
import com.belnovio.cofac.util2.SwingInvoker;

class UmaImportTask implements Runnable {
  final int year;
  final ProgressDialog progressDialog;
  final UmiPanel panel;

  UmaImportTask(final UmiPanel panel, final int year, final ProgressDialog progressDialog) {
    this.panel = panel;
    this.year = year;
    this.progressDialog = progressDialog;
  }

  @Override
  public void run() {
    try {
      // The half-second pause gives the progress dialog time to appear; an interrupt is silently
      // ignored and the import goes ahead.
      Thread.sleep(500);
    } catch (final InterruptedException ex) {
    }
    try {
      CofacCatalogSync.importUma(panel.getCompanyService(), panel.getAppService(), year, progressDialog);
      // The refresh is only queued if importUma returns normally; when it throws, the exception
      // skips this step and the table is not refreshed.
      SwingInvoker.invoke(new RefreshRunnable(this));
    } finally {
      // Runs on both success and failure, so the dialog always gets hideProgress.
      progressDialog.hideProgress();
    }
  }
}
