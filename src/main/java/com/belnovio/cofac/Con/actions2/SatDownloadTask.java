/*
 * Runs a SAT CFDI download request on a worker thread and reports each step to a text-area dialog.
 * Inside an isolated call for ownerId, it reads the credential settings from the catalogue,
 * authenticates a SatDownloadClient and asks for issued or received CFDIs between startDate and
 * endDate. When the request is accepted, it loads the stored request record and places it at the
 * top of the panel's table on the Swing thread. Any exception is written to the dialog, and the
 * finally block ends the isolated call and enables the dialog's close.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.cofac.dto.global.cfdi.SolicitudDescargaSatDto;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.common.querier.Filters;
import com.belnovio.sat.client.SatDownloadClient;
import com.belnovio.aux.download.model.Credentials;
import com.belnovio.aux.download.model.DownloadRequest;

import java.time.LocalDateTime;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

class SatDownloadTask implements Runnable {
  final int ownerId;
  final TextAreaDialog progressDialog;
  final String requestType;
  final LocalDateTime startDate;
  final LocalDateTime endDate;
  final DescargaSatPanel page;

  SatDownloadTask(DescargaSatPanel page, int ownerId, TextAreaDialog progressDialog, String requestType, LocalDateTime startDate, LocalDateTime endDate) {
    this.page = page;
    this.ownerId = ownerId;
    this.progressDialog = progressDialog;
    this.requestType = requestType;
    this.startDate = startDate;
    this.endDate = endDate;
  }

  @Override
  public void run() {
    try {
      // Waits half a second before any work. An interrupt is only printed, and the task then
      // carries on.
      Thread.sleep(500);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    try {
      page.getAppService().checkLicenseValid();
      page.getEmpresaContext().startIsolatedCall(ownerId);
      progressDialog.onMessage("Realizando solicitud de descarga al SAT...");
      // trimToNull turns blank settings into null, so the asserts below reject empty values as
      // well as missing ones. The rfc value is not asserted.
      final String rfc = StringUtils.trimToNull(page.getCatalogoDao().nombrePorClave("__004__"));
      final String cerFile = StringUtils.trimToNull(page.getCatalogoDao().nombrePorClave("__041__"));
      final String keyFile = StringUtils.trimToNull(page.getCatalogoDao().nombrePorClave("__043__"));
      final String keyPassword = StringUtils.trimToNull(page.getCatalogoDao().nombrePorClave("__044__"));
      // A failed assert throws IllegalArgumentException carrying this message, which the catch
      // block writes to the dialog.
      Assert.notNull(cerFile, "No ha asignado el archivo cer de la FIEL");
      Assert.notNull(keyFile, "No ha asignado el archivo key de la FIEL");
      Assert.notNull(keyPassword, "No ha asignado la contraseña del archivo key de la FIEL");
      SatDownloadClient client = new SatDownloadClient(rfc, cerFile, keyFile, keyPassword);
      progressDialog.onMessage("Autentificando en el servicio...");
      client.authenticate();
      progressDialog.onMessage("Creando solicitud de descarga...");
      // Only the exact text "Emitidos" requests issued CFDIs. Any other requestType, including
      // null, requests received ones.
      Credentials response = ("Emitidos".equals(requestType))
        ? client.requestIssued(DownloadRequest.cfdiRequest(startDate, endDate))
        : client.requestReceived(DownloadRequest.cfdiRequest(startDate, endDate));

      // "5000" is the status code of an accepted request
      if (!"5000".equals(response.getPassword())) {
        // The error text shows the status code in brackets, followed by the token text.
        throw new RuntimeException(String.format("[%s] %s", response.getPassword(), response.getToken()));
      }
      progressDialog.onMessage("Solicitud aceptada con el id: " + response.getUsername());
      // The returned int is used as the id of the request record loaded on the next line.
      final int requestId = page.getCompanyService().countBetweenDates(ownerId, requestType, startDate, endDate, response.getUsername());
      final SolicitudDescargaSatDto dto = page.getCompanyService().findSolicitudDescarga(Filters.on().eq("id", requestId).get());
      // Table changes must run on the Swing thread, so the new row is inserted at position 0 and
      // selected there instead of on this worker.
      SwingInvoker.invokeLater(() -> {
        page.getTable().getPojoModel().insertPojo(dto, 0);
        page.getTable().setRowSelectionInterval(0, 0);
      });
    } catch (Exception e) {
      e.printStackTrace();
      progressDialog.onMessage("------------------------------------------------------------------------");
      progressDialog.onMessage("ERROR: " + CatalogConstants.errorMessage(e));
    } finally {
      // Runs on success and on failure, so the isolated call to the company always ends.
      page.getEmpresaContext().endIsolatedCall();
      progressDialog.onMessage("TERMINADO");
      progressDialog.enableClose();
    }
  }
}
