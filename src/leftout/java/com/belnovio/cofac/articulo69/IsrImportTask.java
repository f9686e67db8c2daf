/*
 * Background job that syncs ISR provisions for one year through FiscalDataSync, using the owner's
 * service and tables and reporting to the ProgressDialog, then queues an IsrImportDone on the
 * Swing thread.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.cofac.accounting2.FiscalDataSync;
import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.cofac.ui.panels.progress.ProgressDialog;

class IsrImportTask implements Runnable {

  final int year;
  final ProgressDialog progress;
  final ProvisionIsrTables owner;

  IsrImportTask(ProvisionIsrTables owner, int year, ProgressDialog progress) {
    this.owner = owner;
    this.year = year;
    this.progress = progress;
  }

  @Override
  public void run() {
    try {
      Thread.sleep(500);
    } catch (InterruptedException e) {
    }
    try {
      FiscalDataSync.syncIsrProvisiones(owner.getService(),
        owner.getTables(), year, progress);
      // This is reached only if the sync throws nothing; the dialog closes either way.
      SwingInvoker.invokeLater(new IsrImportDone(this));
    } finally {
      progress.close();
    }
  }
}
