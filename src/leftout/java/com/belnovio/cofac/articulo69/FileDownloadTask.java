/*
 * Background job that downloads a URL into a temporary file while driving a ProgressDialog, then
 * hands the file to the owning panel's importFile. Progress shows as a percentage when the server
 * reports a content length and as indeterminate otherwise. Closing the dialog stops the download
 * and discards the file. When the import returns true, an ExcelReportAction built from this task
 * is queued through SwingInvoker.invokeLater, and the dialog is closed in every outcome.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.cofac.ui.panels.progress.ProgressDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.FileUtils;

class FileDownloadTask implements Runnable {

  final String url;
  final ProgressDialog progress;
  final FoliosCfdEmitidosPanel owner;

  FileDownloadTask(FoliosCfdEmitidosPanel owner, String url, ProgressDialog progress) {
    this.owner = owner;
    this.url = url;
    this.progress = progress;
  }

  @Override
  public void run() {
    try {
      Thread.sleep(500);
    } catch (InterruptedException e) {
    }
    URL downloadUrl = null;
    BufferedInputStream in = null;
    BufferedOutputStream out = null;
    try {
      downloadUrl = new URL(url);
      File tempFile = File.createTempFile("cofac_", ".txt");
      tempFile.deleteOnExit();
      progress.setMessage("Conectando...");
      // Cancelling is disallowed while the connection opens and is allowed again once the streams
      // exist.
      progress.setCancellable(false);
      URLConnection conn = downloadUrl.openConnection();
      long fileLength = conn.getContentLengthLong();
      double downloadBytes = 0.0;
      in = new BufferedInputStream(conn.getInputStream());
      out = new BufferedOutputStream(new FileOutputStream(tempFile), 1024);
      byte[] buffer = new byte[1024 * 16];
      int bytesRead = 0;
      progress.setMessage("Descargando...");
      progress.setCancellable(true);
      boolean canceled = false;
      if (fileLength > 0) {
        progress.setIndeterminate(false);
        progress.setMaximum(100);
        progress.setProgress(0);
      } else {
        progress.setIndeterminate(true);
      }

      // read returns -1 at end of stream; a zero-byte read just loops again.
      while ((bytesRead = in.read(buffer, 0, buffer.length)) >= 0) {
        downloadBytes += bytesRead;
        out.write(buffer, 0, bytesRead);
        if (fileLength > 0) {
          // downloadBytes is a double, so multiplying by 100 cannot overflow; for example 50,000
          // of 200,000 bytes gives 25.
          int percent = ((int) ((downloadBytes * 100) / fileLength));
          progress.setProgress(percent);
        }
        // closing the progress dialog cancels the download
        if (!progress.isVisible()) {
          canceled = true;
          break;
        }
        int kb = ((int) (downloadBytes / 1024));
        progress.setMessage("Descargando: " + kb + " kb");
      }
      out.flush();
      out.close();
      in.close();
      if (canceled) {
        FileUtils.deleteQuietly(tempFile);
        return;
      }

      if (owner.importFile(tempFile, progress)) {
        SwingInvoker.invokeLater(new ExcelReportAction(this));
      }
    } catch (Exception e) {
      // Any failure, including connection, IO and import errors, is rethrown unchecked, and the
      // finally block still closes the dialog.
      throw new RuntimeException(e);
    } finally {
      progress.close();
    }
  }
}
