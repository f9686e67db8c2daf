/*
 * Background task that makes sure the RustDesk executable exists at the target path and then
 * launches it. When the file is missing, it downloads it over HTTP in 32 KB chunks and drives a
 * progress dialog whose header is set on the Swing thread. Any failure, including during launch,
 * deletes the file if the download had reached the write stage. It then asks the user through
 * DownloadErrorRunnable whether to fetch the file manually.
 */
package com.belnovio.cofac.Con.actions7;

import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.util2.SwingInvoker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

class RustDeskDownloadTask implements Runnable {

    final File target;
    final RustDeskLaunchAction owner;

    RustDeskDownloadTask(RustDeskLaunchAction owner, File target) {
        this.owner = owner;
        this.target = target;
    }

    @Override
    public void run() {
        // Set just before the target is opened for writing and cleared once the copy ends, so the
        // error path deletes only a file this run created, never one that was already present.
        boolean downloading = false;
        try {
            if (!target.exists()) {
                ProgressDialog progress = new ProgressDialog(owner.screenManager);
                // Only the header update is queued; the progress calls below are made directly
                // from this worker thread.
                SwingInvoker.invokeLater(new ProgressStatusRunnable(this, progress));
                // Esperar un poco antes de usar las interfases
                try {
                    // Gives the queued header update a head start before this thread begins
                    // driving the dialog; an interrupt only shortens the wait.
                    Thread.sleep(500L);
                } catch (InterruptedException ignore) {
                }

                int buffsize = 32768;
                byte[] buffer = new byte[buffsize];
                FileOutputStream contentSaveStream = null;
                progress.setSubtitle("Conectando con el servidor CoFac...");
                final String url = "https://downloads.example/cofac_rustdesk.exe";
                HttpGet httpget = new HttpGet(url);
                try (CloseableHttpClient httpClient = HttpClients.custom().disableContentCompression().build()) {
                    try (CloseableHttpResponse response = httpClient.execute(httpget)) {
                        try (InputStream contentStream = response.getEntity().getContent()) {
                            int contentLength = (int) response.getEntity().getContentLength();
                            // The bar switches to determinate with the announced byte count as its
                            // maximum, and the running offset becomes its value.
                            progress.setProgressIndeterminate(false);
                            progress.setProgressMaximum(contentLength);
                            progress.setProgressValue(0);
                            downloading = true;
                            // The false flag truncates rather than appends, and the commons-io
                            // helper also creates missing parent directories.
                            contentSaveStream = FileUtils.openOutputStream(target, false);
                            progress.setSubtitle("Descargando RustDesk...");
                            int bytesRead = 0;
                            int offset = 0;
                            // Each read adds its byte count. For example, a 100000-byte body read
                            // in full 32768-byte chunks gives offsets 32768, 65536, 98304 and then
                            // 100000.
                            while ((bytesRead = contentStream.read(buffer, 0, buffsize)) != -1) {
                                contentSaveStream.write(buffer, 0, bytesRead);
                                offset += bytesRead;
                                progress.setProgressValue(offset);
                            }
                            // Pins the bar to its maximum once the stream ends.
                            progress.setProgressValue(contentLength);
                        }
                    }
                } finally {
                    // The save stream is outside the try-with-resources list, so it is flushed and
                    // closed here. A failure here becomes a RuntimeException that reaches the
                    // outer catch.
                    if (contentSaveStream != null) {
                        try {
                            contentSaveStream.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                            throw new RuntimeException(e);
                        }
                        try {
                            contentSaveStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            throw new RuntimeException(e);
                        }
                    }
                    // The dialog is hidden whether the download succeeded or failed.
                    progress.hideProgress();
                }
                downloading = false;
            }
            String targetPath = target.getAbsolutePath();
            // Starts the executable without waiting for it; this runs both after a download and
            // when the file was already present.
            ProcessBuilder pb = new ProcessBuilder(targetPath);
            pb.start();
        } catch (Exception e) {
            if (downloading) {
                target.delete();
            }
            // HTTP, file and process-start failures all end up here with the same prompt to
            // download manually.
            SwingInvoker.invokeNow(new DownloadErrorRunnable(this));
        }
    }

}
