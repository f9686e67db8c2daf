/*
 * Downloads a catalog's zip archive over HTTP as a Runnable, collects the lines of every .txt
 * entry inside it, and passes them with the progress dialog to the catalog's loadRecords. The
 * catalog provides the label for the message, the key that names the archive, the download source
 * that builds the URL, and the expected record count used as the progress maximum. The whole
 * response body is buffered in memory before it is unzipped. The dialog is closed on every exit
 * path. A cancellation ends the run quietly, and any other failure is rethrown wrapped in
 * RuntimeException.
 */
package com.belnovio.cofac.catalog.sat;

import com.belnovio.cofac.ui.catalog.ProgressSupport.ProgressDialog;
import com.belnovio.cofac.util.TaskUtils.CancelledException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

class CatalogDownloader implements Runnable {

    final ProgressDialog progress;

    final CatalogPanel catalog;

    CatalogDownloader(CatalogPanel catalog, ProgressDialog progress) {
        this.catalog = catalog;
        this.progress = progress;
    }

    @Override
    public void run() {
        ByteArrayOutputStream source;
        // Waits half a second before starting. An interruption during that wait is swallowed and
        // the download goes ahead.
        try { Thread.sleep(500); } catch(InterruptedException ex) {}

        int bufferSize = 16 * 1024;
        byte[] buffer = new byte[bufferSize];
        this.progress.setMessage("Descargando " + this.catalog.getCatalogLabel() + " ...");
        this.progress.setIndeterminate(false);
        // The archive name is the catalog key plus .zip; for example, the postal code catalog
        // requests codigospostales.zip.
        String url = this.catalog.getDownloadSource().urlFor(this.catalog.getCatalogKey() + ".zip");
        HttpGet request = new HttpGet(url);
        try {
            try (CloseableHttpClient client = HttpClients.custom().build()) {
                try (CloseableHttpResponse response = client.execute(request)) {
                    HttpEntity entity = response.getEntity();
                    try (InputStream is = entity.getContent()) {
                        // The maximum comes from the catalog's expected record count. During the
                        // read, the value is set to the running byte total, and after the read it
                        // is set to the maximum.
                        this.progress.setMaximum(this.catalog.getExpectedRecordCount());
                        this.progress.setValue(0);
                        int offset = 0;
                        int len = 0;
                        source = new ByteArrayOutputStream();
                        while ((len = is.read(buffer, 0, bufferSize)) != -1) {
                            source.write(buffer, 0, len);
                            offset += len;
                            this.progress.setValue(offset);
                        }
                        this.progress.setValue(this.catalog.getExpectedRecordCount());
                        this.progress.setMessage("Leyendo contenido...");
                        // Collect the lines of every .txt entry in the downloaded zip
                        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(source.toByteArray()));
                        ZipEntry ze = null;
                        List<String> lines = new ArrayList<>();
                        while ((ze = zip.getNextEntry()) != null) {
                            // Directories and entries not ending in .txt are skipped. Lines from
                            // several .txt entries are appended into one list in archive order.
                            if (!ze.isDirectory() && ze.getName().endsWith(".txt")) {
                                try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                                    // The download buffer is reused here. zip.read returns -1 at
                                    // the end of the current entry, not at the end of the whole
                                    // archive.
                                    while ((len = zip.read(buffer)) != -1) {
                                        bos.write(buffer, 0, len);
                                    }
                                    try (ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray())) {
                                        // The text is decoded as UTF-8.
                                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(bis, StandardCharsets.UTF_8))) {
                                            String line = null;
                                            while ((line = reader.readLine()) != null) {
                                                lines.add(line);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // An archive with no .txt lines is rejected, including one whose .txt
                        // entries are all empty.
                        if (lines.size() == 0) {
                            throw new RuntimeException("El archivo zip no contenia el catálogo del SAT especificado");
                        }
                        this.catalog.loadRecords(progress, lines);
                    }
                }
            }
        } catch(CancelledException ex) {
            // A CancelledException raised inside the try ends the run without an error, and the
            // finally block still closes the dialog.
            return;
        } catch (Exception ex) {
            // Checked failures such as I/O or HTTP errors must be wrapped because run cannot
            // declare checked exceptions.
            throw new RuntimeException(ex);
        } finally {
            this.progress.close();
        }
    }
}
