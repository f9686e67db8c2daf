/*
 * After a half-second pause, imports holidays through CofacCatalogSync for the given index, using
 * the owner's services and the shared progress dialog.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.cofac.util2.CofacCatalogSync;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;

class ImportDownloadTask implements Runnable {
   final int index;
   final ProgressDialog progress;
   final HolidayPanel owner;

   ImportDownloadTask(HolidayPanel owner, int index, ProgressDialog progress) {
      this.owner = owner;
      this.index = index;
      this.progress = progress;
   }

   @Override
   public void run() {
      try {
         Thread.sleep(500);
      } catch (InterruptedException ignored) {
      }
      try {
         CofacCatalogSync.importDiasFestivos(owner.getCompanyService(), owner.getAppService(), index, progress);
         // The reset task is queued on the Swing thread only after a successful import; any
         // exception propagates, but the progress dialog is hidden first.
         SwingInvoker.invoke(new ResetTask2(this));
      } finally {
         progress.hideProgress();
      }
   }
}
