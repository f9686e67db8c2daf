/*
 * Finds and starts application updates. createReport asks AppService for the update files and
 * returns a FileSyncPlan only when the "archivos" value is non-empty. fillReport first requires a
 * recent backup. It then downloads cofac-updater.jar with basic authentication when the local copy
 * is missing or its MD5 differs, trying up to three times. Next it shows UpdateDialog and launches
 * the updater jar in a new JVM, passing this process id, before shutting the main frame down.
 * Errors are turned into a message shown on the event thread instead of propagating.
 */
package com.belnovio.cofac.jobs;

import com.belnovio.cofac.checker.FileSyncPlan;
import com.belnovio.cofac.facade2.AppService;
import com.belnovio.cofac.facade2.ReportFactory;
import com.belnovio.cofac.report.DataAccess;
import com.belnovio.cofac.ui2.MainFrame;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.util.exception.CofacException;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.EncryptionUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Base64;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

public class Updater implements ReportFactory {

  @Autowired private DataAccess dataAccess;
  @Autowired private AppService appService;

  /**
   * Accepts a null dialog. fillReport, by contrast, calls its dialog directly and needs it to be
   * non-null.
   */
  private void reportProgress(ProgressDialog progressDialog, String message) {
    if (progressDialog != null) {
      progressDialog.setSubtitle(message);
    }
  }

  @Override
  public FileSyncPlan createReport(ProgressDialog progressDialog, String params) {
    reportProgress(progressDialog, "Buscando actualizaciones ...");
    JSONObject jsonObject = appService.getCofacFiles(params);
    // With an empty default, a missing "archivos" key and an empty value both lead to null,
    // meaning there is nothing to update.
    if (jsonObject.optString("archivos", "").length() > 0) {
      return (FileSyncPlan.fromJson(jsonObject));
    }
    return (null);
  }

  @Override
  public void fillReport(
      final ProgressDialog progressDialog, final FileSyncPlan report, final MainFrame mainFrame) {
    // A CofacException sets this flag so the method returns quietly, with no error dialog and no
    // launch.
    boolean abortGui = false;
    CloseableHttpClient httpClient = null;
    CloseableHttpResponse httpResponse = null;
    InputStream inputStream = null;
    FileOutputStream fileOutputStream = null;

    String gErrorMessage = null;
    // A 32 KB read buffer, reused across all download attempts.
    final int buffSize = 32768;
    byte[] buff = new byte[buffSize];
    int downloadAttempts = 0;
    int maxDownloadAttempts = 3;
    try {
      // validates if a backup was saved
      LocalDate datePer =
          dataAccess.findLocalDateByName("__114__");
      // The stored date must exist and be at most seven days old. A date eight days ago gives 8 >
      // 7 and aborts, while exactly seven days ago passes.
      if (datePer == null || ChronoUnit.DAYS.between(datePer, LocalDate.now()) > 7) {
        throw new RuntimeException(
            "Para poder actualizar debe realizar un respaldo completo primero");
      }
      // build auth header
      String basicAuth =
          "Basic "
              + Base64.getEncoder()
                  .encodeToString((report.getUser() + ":" + report.getPassword()).getBytes());
      // creates http client
      httpClient =
          HttpClients.custom()
              .setDefaultHeaders(
                  CollectionUtils.toList(
                      new BasicHeader[] {new BasicHeader(HttpHeaders.AUTHORIZATION, basicAuth)}))
              .build();

      // download updater
      progressDialog.setProgressIndeterminate(false);
      progressDialog.setSubtitle("Verificando cofac-updater (actualizador)");
      Pair<String, Long> pair = appService.getActualizadorInfo();

      String remoteMd5 = pair.getLeft();
      // The size is narrowed to int and serves only as the progress maximum and the final count.
      int remoteSize = pair.getRight().intValue();
      // A relative path, resolved against the working directory; the launch below uses the same
      // location.
      File updaterJar = new File("cofac-updater.jar");
      String localMd5 =
          updaterJar.exists() ? EncryptionUtils.getMd5(FileUtils.readFileToByteArray(updaterJar)) : null;

      // Downloads only when the jar is absent or its MD5 differs from the remote value; a matching
      // jar is reused as is.
      if (!updaterJar.exists() || !remoteMd5.equals(localMd5)) {

        FileUtils.deleteQuietly(updaterJar);
        int readBytes;
        int count;
        progressDialog.setProgressMaximum(remoteSize);
        progressDialog.onCount(0);

        progressDialog.setSubtitle("Nueva versi\u00f3n de cofac-updater, conectando...");
        boolean downloadAccepted = false;
        // Attempts count from 1 and a hash mismatch increments the count. With a maximum of 3, at
        // most three downloads happen, and the third mismatch raises the count to 4 and triggers
        // the exception below.
        downloadAttempts = 1;

        // download cofac-updater.jar
        while (!downloadAccepted && downloadAttempts <= maxDownloadAttempts) {

          httpResponse =
              httpClient.execute(new HttpGet(report.getHttpHost() + "/updater/cofac-updater.jar"));
          inputStream = httpResponse.getEntity().getContent();
          progressDialog.setSubtitle(
              "Nueva versi\u00f3n de cofac-updater, descargando... (" + downloadAttempts + ")");

          // With append set to false the file is truncated, so every attempt starts from an empty
          // jar.
          fileOutputStream = FileUtils.openOutputStream(updaterJar, false);

          // writes stream to file
          readBytes = 0;
          count = 0;
          while ((count = inputStream.read(buff, 0, buffSize)) != -1) {
            fileOutputStream.write(buff, 0, count);

            // update progress bar
            readBytes += count;
            // Progress is reported in bytes against the remoteSize that was set as the maximum.
            progressDialog.onCount(readBytes);
          }
          // updates to remoteSize
          progressDialog.onCount(remoteSize);

          try {
            fileOutputStream.flush();
          } catch (IOException ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
          }

          // The streams and the response are closed before hashing, so the whole file is on disk.
          // The next attempt opens new ones.
          IOUtils.closeQuietly(fileOutputStream);
          IOUtils.closeQuietly(inputStream);
          IOUtils.closeQuietly(httpResponse);

          // Checks the written file, not the received stream, against the remote MD5.
          String downloadedMd5 = EncryptionUtils.getMd5(FileUtils.readFileToByteArray(updaterJar));
          if (!remoteMd5.equals(downloadedMd5)) {

            downloadAttempts++;
            progressDialog.onCount(0);
            progressDialog.setSubtitle(
                "Descarga de cofac-updater fallida, conectando nuevamente...");
          } else {
            downloadAccepted = true;
          }
          // stops trying
          if (downloadAttempts > maxDownloadAttempts) {
            throw new RuntimeException(
                "CoFac fall\u00f3 al descargar la actualizaci\u00f3n, por favor verifique su conexi\u00f3n a internet");
          }
        } // relaunch the download
      }

    } catch (CofacException ex) {
      // A CofacException ends the update quietly, with no message shown.
      abortGui = true;
    } catch (Exception ex) {
      ex.printStackTrace();
      gErrorMessage = CatalogConstants.errorMessage(ex);

    } finally {

      // On every path the dialog is hidden and the client is closed before any result is handled.
      progressDialog.hideProgress();

      IOUtils.closeQuietly(httpClient);
    }
    if (abortGui) {
      return;
    }
    // shows the error, if any
    if (gErrorMessage != null) {
      SwingInvoker.invokeLater(new MessageDialogTask(this, progressDialog, gErrorMessage));
      return;
    }
    // invokeAndWait blocks until UpdateDialog has run on the event thread, so the updater is
    // launched only after that.
    SwingInvoker.invokeAndWait(new UpdateDialog(this, progressDialog));
    String pidNumber = null;
    // find current process id
    {
      // The runtime name commonly has the form pid@host. The part before '@' is passed as -pid:
      // only when it parses to a positive number; otherwise the updater starts without it.
      RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
      String jvmName = runtimeMXBean.getName();
      int at = jvmName.indexOf('@');
      if (at > 0) {
        int pid = CfdiReportUtils.parseIntOrZero(jvmName.substring(0, at));
        if (pid > 0) {
          pidNumber = String.format("-pid:%s", jvmName.substring(0, at));
        } // parsed correctly
      } // found possible pid
    } // identify current process id

    // execute cofac-updater
    try {
      String separator = System.getProperty("file.separator");
      // Uses the java binary of the running JVM, so the updater runs on the same runtime.
      String java = System.getProperty("java.home") + separator + "bin" + separator + "java";
      String jarPath = new File("cofac-updater.jar").getAbsolutePath();
      ProcessBuilder processBuilder;
      if (pidNumber != null) {
        processBuilder = new ProcessBuilder(java, "-jar", jarPath, pidNumber);
      } else {
        processBuilder = new ProcessBuilder(java, "-jar", jarPath);
      }
      // The child process is not waited for. The main frame shuts down right after, and only if
      // the start succeeded.
      processBuilder.start();
      mainFrame.shutdown();
    } catch (Exception ex) {
      ex.printStackTrace();

      // If the launch fails, the application keeps running and the exception is reported on the
      // event thread.
      SwingInvoker.invokeLater(new ErrorDialogTask(this, progressDialog, ex));
    }
  }
}
