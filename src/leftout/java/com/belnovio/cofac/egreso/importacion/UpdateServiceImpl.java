/*
 * Checks for application updates and downloads them over HTTP with Basic authentication.
 * checkForUpdates builds an UpdateInfo only when the "archivos" property is not blank.
 * downloadUpdate first makes sure cofac-updater.jar in the working directory matches the expected
 * MD5. It then downloads each added file into tmp/, verifying each by MD5 with up to three
 * attempts, and writes tmp/_info_.txt listing the operations to apply. On success it shows an
 * information dialog, starts the updater jar in a new JVM and exits the main frame; on failure it
 * shows an error dialog instead.
 */
package com.belnovio.cofac.egreso.importacion;

import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.cofac.egreso.CfdiServices;
import com.belnovio.cofac.egreso.UpdateService;
import com.belnovio.cofac.config.UpdateInfo;
import com.belnovio.cofac.main.ui.progress.ProgressDialog;
import com.belnovio.cofac.main.MainFrame;
import com.belnovio.cofac.util.errors.CancelledException;
import com.belnovio.common.util.EncryptionUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.springframework.beans.factory.annotation.Autowired;

public class UpdateServiceImpl implements UpdateService {
    /**
     * Provides the update properties and the updater's expected MD5 and size.
     */
    @Autowired
    private CfdiServices configRepository;

    /**
     * Canonical paths collapse ".." segments. With folder tmp, the entry "lib/a.jar" resolves to
     * tmp/lib/a.jar and passes, while "../a.jar" resolves outside tmp and throws IOException.
     */
    private static File resolveInFolder(File folder, String entry) throws IOException {
        File file = new File(folder, entry);
        String basePath = folder.getCanonicalPath();
        String targetPath = file.getCanonicalPath();
        if (!targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Ruta de archivo inválida: " + entry);
        }
        return file;
    }

    /**
     * Tolerates a null dialog; the download code otherwise calls the dialog directly.
     */
    private void reportProgress(ProgressDialog progressDialog, String msg) {
        if (progressDialog != null) {
            progressDialog.setMessage(msg);
        }
    }


    @Override
    public UpdateInfo checkForUpdates(final ProgressDialog progressDialog) {
        reportProgress(progressDialog, "Buscando actualizaciones ...");

        Map<String, String> map = this.configRepository.getUpdateProperties();
        // A null return means there is nothing to update.
        if (StringUtils.trimToEmpty(map.get("archivos")).length() > 0) {
            return UpdateInfo.fromMap(map);
        }
        return null;
    }

    @SuppressWarnings("Duplicates")
    @Override
    public void downloadUpdate(final ProgressDialog progress, final UpdateInfo updateInfo, MainFrame mainFrame) {
        boolean canceled = false;
        String message = null;
        String okMsg = null;
        CloseableHttpClient httpClient = null;
        CloseableHttpResponse response = null;
        InputStream input = null;
        // One 32 KB buffer is reused for every download.
        int bufferSize = 32768;
        byte[] buffer = new byte[bufferSize];
        // The maximum number of download attempts per file, counting the first.
        int reintentosPermitidos = 3;

        try {
            //determinar si hay version nueva de cofac-updater
            //si es así descargarla

            String authData = updateInfo.getUser() + ":" + updateInfo.getPassword();
            // The header value is "Basic " plus the Base64 of user:password, and it is sent with
            // every request as a default header.
            authData = "Basic " + Base64.getEncoder().encodeToString(authData.getBytes());
            httpClient = HttpClients.custom()
                    .setDefaultHeaders(Arrays.asList(new BasicHeader("Authorization", authData))).build();

            progress.setIndeterminate(false);
            reportProgress(progress, "Verificando cofac-updater (actualizador)");

            Pair<String, Long> updater = this.configRepository.getUpdaterInfo();
            // The expected size only sets the progress maximum; the downloaded bytes are judged by
            // MD5 alone.
            int updaterSize = updater.getRight().intValue();
            String updaterMd5 = updater.getLeft();


            File updaterFile = new File("cofac-updater.jar");
            // actualMd5 is null when the jar is absent, and the condition below then downloads it
            // anyway.
            String actualMd5 = updaterFile.exists() ? EncryptionUtils.getMd5(FileUtils.readFileToByteArray(updaterFile)) : null;

            if (!updaterFile.exists() || !updaterMd5.equals(actualMd5)) {
                FileUtils.deleteQuietly(updaterFile);

                progress.setMaximum(updaterSize);
                progress.setValue(0);
                reportProgress(progress, "Nueva versión de cofac-updater, conectando...");

                boolean ok = false;
                int intento = 1;
                // With intento at 1, three MD5 mismatches raise it to 4. The check at the bottom
                // then throws before the while condition is tested again.
                while (!ok && intento <= reintentosPermitidos) {
                    HttpGet httpGet = new HttpGet(updateInfo.getUrl() + "/updater/cofac-updater.jar");
                    response = httpClient.execute(httpGet);
                    input = response.getEntity().getContent();

                    progress.setMessage("Nueva versión de cofac-updater, descargando... (" + intento + ")");
                    int bytesRead;
                    int totalBytesRead = 0;
                    // Append is false, so each attempt overwrites the previous one's bytes.
                    FileOutputStream fileOutputStream = FileUtils.openOutputStream(updaterFile, false);
                    while ((bytesRead = input.read(buffer, 0, bufferSize)) != -1) {
                        fileOutputStream.write(buffer, 0, bytesRead);
                        totalBytesRead += bytesRead;

                        progress.setValue(totalBytesRead);
                    }

                    // After the stream ends, the bar is set to the expected size whatever was
                    // actually read.
                    progress.setValue(updaterSize);
                    try {
                        fileOutputStream.flush();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        throw new RuntimeException(ex);
                    }
                    IOUtils.closeQuietly(fileOutputStream);
                    IOUtils.closeQuietly(input);
                    IOUtils.closeQuietly(response);

                    // The MD5 is recomputed from the file on disk, after the stream was flushed
                    // and closed.
                    actualMd5 = EncryptionUtils.getMd5(FileUtils.readFileToByteArray(updaterFile));
                    if (!updaterMd5.equals(actualMd5)) {
                        intento++;
                        progress.setValue(0);
                        progress.setMessage("Descarga de cofac-updater fallida, conectando nuevamente...");
                    } else {
                        ok = true;
                    }
                    if (intento > reintentosPermitidos) {
                        throw new RuntimeException("CoFac falló al descargar la actualización, por favor verifique su conexión a internet");
                    }
                }
            }

            //directorio temporal de descarga
            File tmpFolder = new File("tmp/");

            // Each added file gets its own progress range and its own three attempts.
            for (int i = 0; i < updateInfo.getAddedFiles().size(); i++) {
                String entry = updateInfo.getAddedFiles().get(i);
                // Both maps are keyed by the same entry string that getAddedFiles returns.
                Integer len = updateInfo.getFileSizes().get(entry);
                String md5 = updateInfo.getFileMd5s().get(entry);

                // Entries that would resolve outside tmp are rejected before any request is made.
                File file = resolveInFolder(tmpFolder, entry);
                progress.setMaximum(len);
                progress.setValue(0);
                progress.setMessage("Conectando " + (i + 1) + " de " + (updateInfo.getAddedFiles().size()) + ", " + file.getName());

                boolean ok = false;
                int intento = 1;
                while (!ok && intento <= reintentosPermitidos) {
                    // Backslashes become forward slashes for the URL, so "lib\a.jar" is requested
                    // as "/cofac/lib/a.jar".
                    HttpGet httpGet = new HttpGet(updateInfo.getUrl() + "/cofac/" + StringUtils.replaceChars(entry, '\\', '/'));
                    response = httpClient.execute(httpGet);
                    input = response.getEntity().getContent();

                    progress.setMessage("Descargando " + (i + 1) + " de " + (updateInfo.getAddedFiles().size()) + ", " + file.getName() + " (" + intento + ")");
                    int bytesRead;
                    int totalBytesRead = 0;
                    FileOutputStream fileOutputStream = FileUtils.openOutputStream(file, false);
                    while ((bytesRead = input.read(buffer, 0, bufferSize)) != -1) {
                        fileOutputStream.write(buffer, 0, bytesRead);
                        totalBytesRead += bytesRead;
                        progress.setValue(totalBytesRead);
                    }
                    progress.setValue(len);
                    try {
                        fileOutputStream.flush();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        throw new RuntimeException(ex);
                    }
                    IOUtils.closeQuietly(fileOutputStream);
                    IOUtils.closeQuietly(input);
                    IOUtils.closeQuietly(response);

                    actualMd5 = EncryptionUtils.getMd5(FileUtils.readFileToByteArray(file));
                    if (!md5.equals(actualMd5)) {
                        intento++;
                        progress.setValue(0);
                        progress.setMessage("Descarga de " + file.getName() + " fallida, conectando nuevamente...");
                        // A file whose MD5 does not match is deleted before the retry.
                        FileUtils.forceDelete(file);
                    } else {
                        ok = true;
                    }
                    if (intento > reintentosPermitidos) {
                        throw new RuntimeException("CoFac falló al descargar la actualización, por favor verifique su conexión a internet");
                    }
                }
            }

            // Written in a fixed order: deleted files, deleted folders, added folders, then added
            // files. Each line is prefixed with f: or d: and del: or add:, as in
            // "f:add:lib/a.jar".
            List<String> entries = new ArrayList<>();
            for (String file : updateInfo.getDeletedFiles()) {
                entries.add("f:del:" + file);
            }
            for (String folder : updateInfo.getDeletedFolders()) {
                entries.add("d:del:" + folder);
            }
            for (String folder : updateInfo.getAddedFolders()) {
                entries.add("d:add:" + folder);
            }
            for (String file : updateInfo.getAddedFiles()) {
                entries.add("f:add:" + file);
            }

            // Any info file left from an earlier run is removed before the lines are written.
            File targetFile = new File(tmpFolder, "_info_.txt");
            if (targetFile.exists()) {
                FileUtils.deleteQuietly(targetFile);
            }
            FileUtils.writeLines(targetFile, entries);

            // Set only when every download and the info file succeeded.
            okMsg = "Actualización descargada, presione aceptar para aplicarla.";
        } catch (CancelledException ex) {
            canceled = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            message = MonthNames.getMessage(ex);
        } finally {
            // Closed on every path, so the dialogs below never appear over an open progress
            // dialog.
            progress.close();
            IOUtils.closeQuietly(httpClient);
        }
        if (canceled) {
            return;
        }
        if (message != null) {
            SwingInvoker.invokeLater(new ErrorDialogRunnable(this, progress, message));
        } else {
            try {
                // invokeAndWait blocks until the user dismisses the dialog, so the updater starts
                // only after acceptance.
                SwingUtilities.invokeAndWait(new InfoDialogTask(this, progress, okMsg));
                String separator = System.getProperty("file.separator");
                // The updater runs with the java binary of the current JVM's java.home.
                String javaPath = System.getProperty("java.home") + separator + "bin" + separator + "java";
                String jarPath = new File("cofac-updater.jar").getAbsolutePath();
                ProcessBuilder processBuilder = new ProcessBuilder(javaPath, "-jar", jarPath);
                processBuilder.start();
                // Exit happens only after the process started; if starting fails, an error dialog
                // is shown and the application stays open.
                mainFrame.exit();
            } catch (Exception ex) {
                ex.printStackTrace();
                SwingInvoker.invokeLater(new ErrorDialogTask(this, progress, ex));
            }
        }
    }
}
