/*
 * Runs off the Swing thread: progress reaches the user only through the log dialog, and table
 * updates are posted back with SwingInvoker. For each company it reads the FIEL settings from the
 * catalog, then authenticates and downloads packages one request at a time before running the
 * issued or received import. A download failure affects only its own request, a setup failure
 * skips the rest of that company, and the log is always closed out at the end.
 */
package com.belnovio.cofac.Con.actions2;

import static com.belnovio.cofac.util2.CatalogConstants.errorMessage;
import static com.belnovio.common.querier.Filters.on;
import static java.lang.String.format;
import static java.util.stream.Collectors.groupingBy;

import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.cofac.dto.global.cfdi.SolicitudDescargaSatDto;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.sat.client.SatDownloadClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

/**
 * Background job that downloads the packages of each request in entries and imports the CFDIs they
 * contain, logging each step. Requests are grouped by company, so one SatDownloadClient is built per
 * company and shared by that company's requests.
 */
class DownloadRequestsTask implements Runnable {
   final List entries;
   final TextAreaDialog log;
   final DescargaSatPanel owner;

   DownloadRequestsTask(DescargaSatPanel owner, List entries, TextAreaDialog log) {
      this.owner = owner;
      this.entries = entries;
      this.log = log;
   }

   @Override
   public void run() {
      // Pauses half a second before starting; an interrupt only prints its stack trace and the
      // work goes on.
      try {
         Thread.sleep(500);
      } catch (InterruptedException e) {
         e.printStackTrace();
      }
      Map<Integer, List<SolicitudDescargaSatDto>> collect = ((Stream<SolicitudDescargaSatDto>) entries.stream())
            .collect(groupingBy(SolicitudDescargaSatDto::getEmpresaId));
      // size and i count across all groups, so the log shows overall progress, e.g. "3 de 5" for
      // the third of five requests even when they belong to different companies.
      int size = entries.size();
      int i = 0;
      try {
         for (Map.Entry<Integer, List<SolicitudDescargaSatDto>> entry : collect.entrySet()) {
            try {
               // Every catalog lookup below runs in this company's context; the matching
               // endIsolatedCall is in the finally block, so the context is left even on failure.
               owner.getEmpresaContext().startIsolatedCall(entry.getKey());
               String rfc = StringUtils.trimToNull(owner.getCatalogoDao().nombrePorClave("__004__"));
               String certificate = StringUtils.trimToNull(owner.getCatalogoDao().nombrePorClave("__041__"));
               String privateKey = StringUtils.trimToNull(owner.getCatalogoDao().nombrePorClave("__043__"));
               String password = StringUtils.trimToNull(owner.getCatalogoDao().nombrePorClave("__044__"));
               // A missing certificate, key or password throws here, and the catch below logs it
               // and moves on to the next company; rfc is not checked.
               Assert.notNull(certificate, "No ha asignado el archivo cer de la FIEL");
               Assert.notNull(privateKey, "No ha asignado el archivo key de la FIEL");
               Assert.notNull(password, "No ha asignado la contraseña del archivo key de la FIEL");
               SatDownloadClient satSession = new SatDownloadClient(rfc, certificate, privateKey, password);

               for (SolicitudDescargaSatDto dto : entry.getValue()) {
                  List<String> paquetes = CollectionUtils.stringPipeToStringList(dto.getPaquetes());
                  log.onMessage(format("%s de %s. Solicitud de %s de tipo %s", ++i, size, dto.getEmpresa(),
                        dto.getTipo()));
                  log.onMessage(format("Id de solicitud: %s, No. de paquetes: %s", dto.getIdSolicitud(),
                        paquetes.size()));
                  log.onMessage("Autentificando en el servicio...");
                  // Authentication is repeated for each request on the company's shared client.
                  satSession.authenticate();

                  List files = new ArrayList<>();
                  try {
                     for (int j = 0; j < paquetes.size(); j++) {
                        String s = paquetes.get(j);
                        log.onMessage(format("Descargando Paquete %s de %s. Id: %s", j + 1, paquetes.size(), s));
                        files.add(satSession.downloadPackage(s));
                     }
                  } catch (RuntimeException e) {
                     // A failed package download records the error text through deleteByIdAndName
                     // and discards files already downloaded for this request, so nothing partial
                     // is imported.
                     log.onMessage(format("ERROR: %s", errorMessage(e)));
                     owner.getCompanyService().deleteByIdAndName(dto.getId(), errorMessage(e));
                     files.clear();
                  }
                  if (files.size() > 0) {
                     // Only the type "Emitidos" goes to the issued import; any other type is
                     // treated as received.
                     if ("Emitidos".equals(dto.getTipo())) {
                        owner.importIssuedCfdis(rfc, dto, files, log);
                     } else {
                        owner.importReceivedCfdis(rfc, dto, files, log);
                     }
                  }
                  // Reloads the request by id so the table row shows the state written during the
                  // import or the error handling, applied on the Swing thread.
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
         // Runs whatever happened, so the user always sees the end marker and can close the
         // dialog.
         log.onMessage("TERMINADO");
         log.enableClose();
      }
   }
}
