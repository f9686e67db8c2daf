/*
 * Downloads the 69-B list CSV into a temporary file on a worker thread and reports progress to the
 * dialog. It then hands the file to the owning report's parseCsv and schedules ImportDoneTask
 * through SwingInvoker. Closing the dialog during the download aborts it and deletes the partial
 * file. Every outcome, including errors and cancellation, ends with progress.finish().
 */
package com.belnovio.cofac.articulo69;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.FileUtils;

import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.cofac.ui.modules.progress.ProgressDialog;

class SatListDownloadTask implements Runnable {

  final ProgressDialog progress;
  final Articulo69Report owner;

  SatListDownloadTask(Articulo69Report owner, ProgressDialog progress) {
    this.owner = owner;
    this.progress = progress;
  }

  @Override
  public void run() {
    try {
      Thread.sleep(500);
    } catch (InterruptedException ex) {
    }
    BufferedInputStream in = null;
    BufferedOutputStream out = null;
    try {
      URL u = new URL("http://omawww.sat.gob.mx/cifras_sat/Documents/Listado_Completo_69-B.csv");
      File csv = File.createTempFile("Listado_Completo_69-B_CoFac", ".csv");
      // Removes the temporary file at JVM exit, even when it is kept after a successful import.
      csv.deleteOnExit();

      progress.setMessage("Conectando...");
      progress.setBusy(false);

      URLConnection conn = u.openConnection();
      // Returns -1 when the server sends no length, which makes the bar indeterminate below.
      long size = conn.getContentLengthLong();
      double total = 0;
      int BUFFER_SIZE = 16384;
      in = new BufferedInputStream(conn.getInputStream());
      out = new BufferedOutputStream(new FileOutputStream(csv), BUFFER_SIZE);
      byte[] buffer = new byte[BUFFER_SIZE];
      int count = 0;

      progress.setMessage("Descargando...");
      progress.setBusy(true);

      boolean cancel = false;

      if (size > 0) {
        progress.setIndeterminate(false);
        progress.setMaximum(100);
        progress.setValue(0);
      } else {
        progress.setIndeterminate(true);
      }

      while ((count = in.read(buffer, 0, BUFFER_SIZE)) >= 0) {
        total += count;
        out.write(buffer, 0, count);
        if (size > 0) {
          // total is a double, so the product cannot overflow; for example, 500,000 of 2,000,000
          // bytes gives 25.
          int percent = (int) ((total * 100) / size);
          progress.setValue(percent);
        }

        // the user closed the dialog: abort the download
        if (!progress.isVisible()) {
          cancel = true;
          break;
        }

        // Shows whole kilobytes, so 204,800 bytes reads as 200 kb.
        progress.setMessage("Descargando: " + ((int) (total / 1024)) + " kb");
      }
      out.flush();
      out.close();
      out = null;

      in.close();
      in = null;
      // Both streams are closed before the delete, so the partial file is no longer held open.
      if (cancel) {
        FileUtils.deleteQuietly(csv);
        return;
      }

      progress.setMessage("Importando (el proceso puede tardar unos minutos)");
      owner.parseCsv(csv, progress);

      SwingInvoker.invokeLater(new ImportDoneTask(this));

    } catch (Exception ex) {
      // Any failure, including one from parseCsv, is rethrown unchecked, and the finally block
      // still calls finish on the dialog.
      throw new RuntimeException(ex);
    } finally {
      progress.finish();
    }
  }

}
