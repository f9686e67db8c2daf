/*
 * Downloads a remote CSV list into a temporary file on a background thread, then passes the
 * finished file to the owning Articulo69Panel's parseCsv. Progress is reported through a
 * ProgressDialog that is shared with the UI. The dialog also serves as the cancel signal: once it
 * is hidden, the copy loop stops and the partial file is discarded. After a successful parse, a
 * ResetTask built from this task is handed to SwingInvoker. On every exit path the progress dialog
 * is hidden.
 */
package com.belnovio.cofac.Con.actions2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.FileUtils;

import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.util2.SwingInvoker;

class Csv69BDownloadTask implements Runnable {

    /**
     * This thread writes subtitles and progress into the dialog and polls its visibility to detect
     * cancellation.
     */
    final ProgressDialog progressDialog;
    /**
     * Receives the downloaded file through parseCsv once the copy completes.
     */
    final Articulo69Panel owner;

    Csv69BDownloadTask(Articulo69Panel owner, ProgressDialog progressDialog) {
        this.owner = owner;
        this.progressDialog = progressDialog;
    }

    @Override
    public void run() {
        try {
            // Waits half a second before connecting. An interrupt during the wait is swallowed,
            // and the download still goes ahead.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            // intentionally ignore
        }

        URL url = null;
        File tempFile = null;

        try {
            url = new URL("https://omawww.sat.gob.mx/cifras_sat/Documents/Listado_Completo_69-B.csv");

            tempFile = File.createTempFile("Listado_Completo_69-B_CoFac", ".csv");
            // The file is also marked for deletion at exit. A cancelled download deletes it at
            // once, while a successful one leaves it until the JVM exits.
            tempFile.deleteOnExit();

            progressDialog.setSubtitle("Conectando...");
            // The dialog action stays disabled while the connection opens and is enabled again
            // once both streams exist.
            progressDialog.setActionEnabled(false);

            // Send GET request to url

            final URLConnection p = url.openConnection();
            // The value is -1 when the server sends no length, and the progress bar is then made
            // indeterminate below.
            final long contentLength = p.getContentLengthLong();
            // Kept as a double so that count * 100 cannot overflow an int when the percentage is
            // computed.
            double count = 0d;

            final int bufferSize = 1024 * 16;
            BufferedInputStream is = new BufferedInputStream(p.getInputStream());
            BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(tempFile), bufferSize);
            byte[] buffer = new byte[bufferSize];
            int len = 0;

            boolean cancel = false;

            progressDialog.setSubtitle("Descargando...");
            progressDialog.setActionEnabled(true);

            // download buffer and show progressDialog
            if (contentLength > 0) {
                progressDialog.setProgressIndeterminate(false);
                progressDialog.setProgressMaximum(100);
                progressDialog.onCount(0);
            } else {
                progressDialog.setProgressIndeterminate(true);
            }

            // read returns -1 at end of stream, which ends the loop. Each chunk is written before
            // the cancel check, so the last chunk is on disk before a cancelled file is deleted.
            while ((len = is.read(buffer, 0, bufferSize)) >= 0) {

                count += len;
                os.write(buffer, 0, len);

                if (contentLength > 0) {
                    // Percent received. For example, with contentLength 2,000,000 and count
                    // 500,000: 500,000 * 100 / 2,000,000 = 25.
                    progressDialog.onCount((int) ((count * 100.0d) / ((double) contentLength)));
                }

                // A hidden dialog counts as cancellation, and it is checked once per chunk.
                if (!progressDialog.isVisible()) {
                    cancel = true;
                    break;
                }

                // Kilobytes are truncated. For example, 500,000 bytes / 1024 = 488.28, which is
                // shown as 488 kb.
                progressDialog.setSubtitle("Descargando: " + ((int) (count / 1024d)) + " kb");
            }

            // Flushing and closing before parseCsv ensures the whole download is on disk when it
            // is read.
            os.flush();
            os.close();
            is.close();

            // After this early return, the finally block still hides the progress dialog.
            if (cancel) {
                FileUtils.deleteQuietly(tempFile);
                return;
            }

            progressDialog.setSubtitle("Importando (el proceso puede tardar unos minutos)");

            // Parsing runs on this background thread and uses the same dialog for feedback.
            owner.parseCsv(tempFile, progressDialog);

            // Reached only when both the download and the parse succeed.
            SwingInvoker.invoke(new ResetTask(this));

        } catch (Exception e) {
            // Any failure is rethrown unchecked and ends this thread. The finally block still runs
            // hideProgress.
            throw new RuntimeException(e);
        } finally {
            // Runs on success, cancellation and failure alike.
            progressDialog.hideProgress();
        }
    }


}
