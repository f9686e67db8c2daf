/*
 * After a half-second pause, imports a CSV file into the owner panel, reporting progress on a 0 to
 * 100 scale.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;

import java.io.File;

class FileImportTask implements Runnable {
   final ProgressDialog progress;
   final File file;
   final Articulo69Panel owner;

   FileImportTask(Articulo69Panel owner, ProgressDialog progress, File file) {
      this.owner = owner;
      this.progress = progress;
      this.file = file;
   }

   @Override
   public void run() {
      try {
         Thread.sleep(500);
      } catch (InterruptedException ignored) {
      }
      try {
         progress.setProgress(0);
         progress.setProgressMaximum(100);
         progress.setSubtitle("Importando " + file.getName() + " (el proceso puede tardar unos minutos)");
         // parseCsv receives the dialog so it can advance the progress itself; the reset task is
         // queued on the Swing thread only if parsing succeeds.
         owner.parseCsv(file, progress);
         SwingInvoker.invoke(new NominaResetTask(this));
      } catch (Exception ex) {
         // Any failure is rethrown unchecked, and the finally block still hides the progress
         // dialog first.
         throw new RuntimeException(ex);
      } finally {
         progress.hideProgress();
      }
   }
}
