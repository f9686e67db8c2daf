/*
 * Background job that downloads a zip of SAT certificates from a fixed HTTPS address into a
 * temporary file, reporting status and progress on the given ProgressDialog. It then extracts the
 * archive and reads each extracted file as a certificate through the owning panel. Closing the
 * dialog during the download cancels it and deletes the file. When at least one certificate reads,
 * the list is handed to an ImportDoneTask queued with AppHelpers.SwingInvoker.invokeLater, and the
 * dialog is closed on every exit path.
 */
package com.belnovio.cofac.articulo69;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

import com.belnovio.cofac.AppHelpers;
import com.belnovio.cofac.empresa.ui.progress.ProgressDialog;

class CertificateDownloadTask implements Runnable {
    final SatCertificatePanel owner;
    final ProgressDialog pd;

    CertificateDownloadTask(SatCertificatePanel owner, ProgressDialog pd) {
        this.owner = owner;
        this.pd = pd;
    }

    public void run() {//Certificados de Produccion
        // The copy loop treats a hidden dialog as a cancel, so this pause gives the dialog time to
        // be shown before reading starts.
        try { Thread.sleep(500); } catch (InterruptedException ex) { }
        String certsUrl = "https://www.sat.gob.mx/informacion_fiscal/factura_electronica/Documents/solcedi/Cert_Prod.zip";
        BufferedInputStream is = null;
        BufferedOutputStream os = null;
        try {
            URL url = new URL(certsUrl);
            File file = File.createTempFile("cofac_", ".zip");
            file.deleteOnExit();
            pd.setStatus("Conectando...");
            pd.setProgressVisible(false);
            URLConnection urlConnection = url.openConnection();
            // Content length is -1 when the server sends none; any value of zero or less switches
            // the bar to indeterminate mode below.
            long length = urlConnection.getContentLengthLong();
            double total = 0.0;
            is = new BufferedInputStream(urlConnection.getInputStream());
            os = new BufferedOutputStream(new FileOutputStream(file), 1024);
            byte[] data = new byte[1024];
            int bytesRead = 0;
            boolean canceled = false;
            pd.setStatus("Descargando...");
            pd.setProgressVisible(true);
            if (length > 0) {
                pd.setIndeterminate(false);
                pd.setMaximum(100);
            } else {
                pd.setIndeterminate(true);
            }
            while ((bytesRead = is.read(data, 0, 1024)) >= 0) {
                total += bytesRead;
                os.write(data, 0, bytesRead);
                if (length > 0) {
                    // Percent done as a whole number, e.g. 512 of 2048 bytes gives 25.
                    pd.setProgress((int)(total * 100.0 / length));
                }
                // Closing the progress dialog cancels the download
                if(pd.isVisible() == false) {
                    canceled = true;
                    break;
                }
            }
            // The file is flushed and closed before extraction so the zip on disk is complete.
            if(os != null){
                try { os.flush(); } catch (IOException e) { /*Ignore*/ }
                try { os.close(); } catch (IOException e) { /*Ignore*/ }
            }
            if(canceled) {
                FileUtils.deleteQuietly(file);
                return;
            }
            pd.setStatus("Extrayendo...");
            List<File> certs = owner.extractZip(file);//Extract the archive
            List satCerts = new ArrayList<>();
            pd.setStatus("Importando...");
            for(File cert : certs) {
                try {
                    satCerts.add(owner.readCertificate(cert));
                } catch (Exception e) {
                    System.err.println(AppHelpers.MonthNames.formatException(e));
                }
            }
            if(satCerts.size() > 0) {
                AppHelpers.SwingInvoker.invokeLater(new ImportDoneTask(this,satCerts));
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            pd.close();
            if (is != null) {
                try { is.close(); } catch (IOException ex) { }
            }
        }
    }
}
