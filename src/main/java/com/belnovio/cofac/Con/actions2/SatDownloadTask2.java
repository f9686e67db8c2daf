/*
 * Runs as a background job over a fixed list of download requests. It first waits briefly, then
 * groups the list by company id. For each company it opens an isolated company context, reads that
 * company's FIEL values from the catalog, and checks them with one client per request in that
 * group. Each checked request is saved, reloaded and pushed into the panel's table. A failure ends
 * only the current company's group; the final block always logs the end and enables closing.
 */
package com.belnovio.cofac.Con.actions2;

import static com.belnovio.cofac.util2.CatalogConstants.errorMessage;
import static com.belnovio.common.querier.Filters.on;
import static java.lang.String.format;
import static java.util.stream.Collectors.groupingBy;

import com.belnovio.aux.download.model.DownloadRequest;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.dto.global.cfdi.SolicitudDescargaSatDto;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.sat.client.SatDownloadClient;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

/**
 * Background job that asks the SAT for the status of each selected download request and stores
 * it, with its message, CFDI count and package ids, logging each step. Requests are grouped by
 * company, so one SatDownloadClient is built per company with that company's FIEL.
 */
class SatDownloadTask2 implements Runnable {

   final DescargaSatPanel owner;
   final List<SolicitudDescargaSatDto> entries;
   final TextAreaDialog log;

   SatDownloadTask2(DescargaSatPanel owner, List<SolicitudDescargaSatDto> entries, TextAreaDialog log) {
      this.owner = owner;
      this.entries = entries;
      this.log = log;
   }

   @Override
   public void run() {
      try {
         // An interrupt during this 500 ms pause is only printed, and the task carries on.
         Thread.sleep(500);
      } catch (InterruptedException e) {
         e.printStackTrace();
      }
      // groupingBy uses a HashMap, so companies are visited in map order, not selection order. A
      // null company id throws here, before the try whose finally logs TERMINADO.
      Map<Integer, List<SolicitudDescargaSatDto>> collect = entries.stream()
            .collect(groupingBy(SolicitudDescargaSatDto::getEmpresaId));
      // Numbering runs across all companies: three requests split over two companies log 1 de 3, 2
      // de 3, 3 de 3.
      int size = entries.size();
      int i = 0;
      try {
         for (Map.Entry<Integer, List<SolicitudDescargaSatDto>> entry : collect.entrySet()) {
            // Catalog reads below depend on this company switch. The finally at 82 closes it even
            // when the group fails.
            owner.getEmpresaContext().startIsolatedCall(entry.getKey());
            try {
               // trimToNull turns blank values into null, so the asserts treat empty text as
               // unset. The RFC is not asserted and can reach the client as null.
               String rfc = StringUtils.trimToNull(owner.getCatalogoDao().nombrePorClave("__004__"));
               String certificate = StringUtils.trimToNull(owner.getCatalogoDao().nombrePorClave("__041__"));
               String privateKey = StringUtils.trimToNull(owner.getCatalogoDao().nombrePorClave("__043__"));
               String password = StringUtils.trimToNull(owner.getCatalogoDao().nombrePorClave("__044__"));
               // A failed assert throws IllegalArgumentException, which is caught at 77 and skips
               // every request of this company.
               Assert.notNull(certificate, "No ha asignado el archivo cer de la FIEL");
               Assert.notNull(privateKey, "No ha asignado el archivo key de la FIEL");
               Assert.notNull(password, "No ha asignado la contraseña del archivo key de la FIEL");
               SatDownloadClient client = new SatDownloadClient(rfc, certificate, privateKey, password);

               for (SolicitudDescargaSatDto dto : entry.getValue()) {
                  log.onMessage(format("%s de %s. Solicitud de %s de tipo %s", ++i, size, dto.getEmpresa(), dto.getTipo()));
                  log.onMessage("Autentificando en el servicio...");
                  // Authentication is repeated before each request, not once per client.
                  client.authenticate();
                  log.onMessage(format("Verificando solicitud con id: %s", dto.getIdSolicitud()));
                  DownloadRequest request = DownloadRequest.cfdiRequest(dto.getSolicitudDesde(), dto.getSolicitudHasta());
                  request.setRequestId(dto.getIdSolicitud());
                  // verify fills the status, message and package ids read on the next line.
                  client.verify(request);
                  log.onMessage(format("Status: %s, %s. Paquetes: %s", request.getStatus(), request.getMessage(), request.getPackageIds().size()));
                  // The verification answer carries no CFDI count, so the stored total is kept.
                  owner.getCompanyService().saveRecordWithCodes(dto.getId(), request.getStatus(), request.getMessage(),
                        dto.getTotalCfdis(), request.getPackageIds());
                  // The row is reloaded by id so the table shows the stored values.
                  SolicitudDescargaSatDto dto2 = owner.getCompanyService().findSolicitudDescarga(on().eq("id", dto.getId()).get());
                  SwingInvoker.invoke(() -> owner.getTable().getPojoModel().updatePojo(dto2));
               }
            } catch (Exception e) {
               e.printStackTrace();
               log.onMessage("------------------------------------------------------------------------");
               log.onMessage("ERROR: " + errorMessage(e));
            } finally {
               owner.getEmpresaContext().endIsolatedCall();
            }
         }
      } finally {
         // This runs even if an exception escapes the loop, so the dialog can always be closed.
         log.onMessage("TERMINADO");
         log.enableClose();
      }
   }
}
