/*
 * Synchronizes issued CFDIs with the SAT portal and writes every step to a TextAreaDialog log. It
 * first loads the CFDIs already stored, by the date range or the UUID list chosen in
 * DownloadTypeDialog3, then runs the matching portal search. Results whose UUID is not stored are
 * downloaded, parsed, checked against the taxpayer RFC, saved as XML and registered. Stored
 * results only get a status update when their status differs. Errors on one CFDI are logged and
 * skipped, while a general error stops the run. The finally block disconnects and then enables
 * closing the log.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.support.CfdiStatusDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionIngresoDto;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.cofac.dialogs.DownloadTypeDialog3;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.aux.auX.AuX.records.CfdiPortalClient;
import com.belnovio.aux.auX.AuX.records.ScrapedInvoice;
import com.belnovio.aux.base.NodeAccessors;
import com.belnovio.certs.CfdiXml;
import com.belnovio.cofac.util2.SatInvoiceSupport;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.aux.catalog.ComplementFilter;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

class SatDownloadTask implements Runnable {

    final DownloadTypeDialog3 request;
    final TextAreaDialog logger;
    final String rfc;
    final IngresosEmitidosPanel controller;

    SatDownloadTask(IngresosEmitidosPanel controller, DownloadTypeDialog3 request, TextAreaDialog logger, String rfc) {
        this.controller = controller;
        this.request = request;
        this.logger = logger;
        this.rfc = rfc;
    }

    @Override
    public void run() {
        // The pause comes before any work; an interruption is only printed.
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Maps each UUID to its stored status record, so every portal result is classified as new
        // or existing with one lookup. If a UUID appears twice, the last record wins.
        Map<String, CfdiStatusDto> existingCfdis = new HashMap<>();
        ObjectMapper mapper = null;

        Date fromDate = null;
        Date toDate = null;
        String tipo = null;
        // The default complement filter stays in place for a UUID search; date mode replaces it
        // with the dialog's choice.
        String complemento = ComplementFilter.DEFAULT.getName();
        List<String> uuids = null;
        List<CfdiStatusDto> existentes;

        // The portal search chosen below depends only on whether fromDate is null, so date mode
        // relies on the dialog returning a start date.
        if (request.isModeSelected()) {
            fromDate = request.getStartDate();
            toDate = request.getEndDate();
            // The value from getRfc is passed as the tipo argument of the filtered search.
            tipo = request.getRfc();
            complemento = request.getComplementType();
            existentes = controller.getEmpresaService().findEstatusCfdi(fromDate, toDate);
        } else {
            uuids = request.getUuids();
            existentes = controller.getEmpresaService().findEstatusCfdiPorClaves(uuids);
        }
        logger.onMessage("Se encuentran " + existentes.size() + " comprobantes actualmente en sistema" +
                " con el criterio de búsqueda indicado");
        for (CfdiStatusDto statusDto : existentes ) {
            existingCfdis.put(statusDto.getUuid(), statusDto);
        }

        CfdiPortalClient satNavigator = null;
        try {
            // A failing license check lands in the general catch, so it is logged as a general
            // error and the finally still runs.
            controller.getAppService().checkLicenseValid();

            logger.onMessage("Conectando con el sitio del SAT v4.0...");
            satNavigator = SatInvoiceSupport.openDownloadConnection(controller.getEmpresaService(), logger, rfc);

            logger.onMessage("Realizando consulta de Comprobantes emitidos ...");
            satNavigator.loadEmisorPage();
            List<ScrapedInvoice> recordList;

            if (fromDate != null) {
                // from criteria
                recordList = satNavigator.searchByDateRangeFiltered(fromDate, toDate, tipo, complemento);
            } else {
                // specified uuids
                recordList = satNavigator.searchEmitidoByUuids(uuids);
            }

            // The total is taken before the loop below empties recordList by removing from its
            // front.
            int totalCount = recordList.size();
            // separate new/old records
            List<ScrapedInvoice> newRecords = new ArrayList<>();
            List<ScrapedInvoice> oldRecords = new ArrayList<>();
            // Each result goes to oldRecords if its UUID is in existingCfdis and to newRecords
            // otherwise. For example, 10 results with 4 known UUIDs give 6 new and 4 existing.
            while (recordList.size() > 0) {
                ScrapedInvoice record = recordList.remove(0);
                if (existingCfdis.containsKey(record.getUuid())) {
                    oldRecords.add(record);
                } else {
                    newRecords.add(record);
                }
            }

            // diagnostic message
            logger.onMessage("Se encontraron " + totalCount + " CFDI's"
                    + ", " + newRecords.size() + " nuevos"
                    + " y " + oldRecords.size() + " existentes");

            // download new records
            if (newRecords.size() > 0) {
                logger.onMessage("Descargando Comprobantes nuevos ...");
                // The counter reads like "3 de 12", and skipped records are counted as well.
                String loopTo = " de " + Integer.toString(newRecords.size());

                // The ObjectMapper is fetched only when there is something to download, and it is
                // passed to toIncomeDto.
                mapper = controller.getObjectMapper();

                for (int i = 0; i < newRecords.size(); i++) {
                    logger.onMessage(Integer.toString(i + 1) + loopTo);
                    ScrapedInvoice record = newRecords.get(i);

                    // A record without download parameters is logged as cancelled with no XML
                    // available and is skipped.
                    if (record.getDownloadParams() == null) {
                        logger.onMessage("IGNORADO por que el Comprobante está cancelado" +
                                " y el XML no está disponible");
                        continue;
                    }

                    byte[] data = satNavigator.downloadXmlBytes(record);
                    // A non-null extra after the download is logged as that record's error and the
                    // record is skipped. An exception thrown by the download itself ends the whole
                    // run in the general catch.
                    if (record.getExtra() != null) {
                        logger.onMessage("ERROR [" + record.getReceiverName() + "]" + record.getUuid() + ": " + record.getExtra());
                        continue;
                    }

                    // parse xmlIncome
                    NodeAccessors xmlIncome = null;
                    FacturacionIngresoDto medta = null;
                    try {
                        xmlIncome = CfdiXml.readCfdi(data);
                        medta = SatInvoiceSupport.toIncomeDto(xmlIncome, record, mapper);

                        // A CFDI whose emisor RFC differs from the connected taxpayer's RFC is
                        // rejected before anything is saved.
                        if (!rfc.equals(xmlIncome.getEmisor().getRfc())) {
                            throw new RuntimeException("El RFC [" + xmlIncome.getEmisor().getRfc() + "] del emisor es diferente al "
                                    + "RFC [" + rfc + "] del contribuyente");
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        logger.onMessage("ERROR [" + record.getReceiverName() + "]" + record.getUuid() + ": " + CatalogConstants.errorMessage(e2));
                        continue;
                    }

                    // save
                    String xmlName = record.getUuid() + ".xml";
                    // Unlike parsing, saving the XML is not inside a per-record try, so a failure
                    // here ends the whole run.
                    int xmlId = controller.getRecordService().saveArchivoConfiguracion(xmlName, data);
                    medta.setXmlId(xmlId);
                    try {
                        controller.getRecordService().timbrarIngreso(medta);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        logger.onMessage("ERROR [" + record.getReceiverName() + "]" + record.getUuid() + ": " + CatalogConstants.errorMessage(e1));
                        // After a failed registration, cancelCotizacionLegacy is called with the
                        // saved XML id. Its own failure is only printed, and the loop moves on to
                        // the next record.
                        try {
                            controller.getRecordService().cancelCotizacionLegacy(xmlId);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                }
            }

            // check old records against current states
            if (oldRecords.size() > 0) {
                logger.onMessage("Verificando si el status de los comprobantes existentes ha cambiado...");
                for (int i = 0; i < oldRecords.size(); i++) {
                    ScrapedInvoice record = oldRecords.get(i);
                    CfdiStatusDto existingRecord = existingCfdis.get(record.getUuid());
                    // Only a display status that differs from the stored one triggers an update;
                    // matching statuses are skipped.
                    if (!existingRecord.getStatus().equals(record.getDisplayStatus())) {
                        Date cancelDate = null;
                        // A blank cancellation timestamp leaves cancelDate null. Otherwise the
                        // timestamp is parsed with the SAT timestamp format.
                        if (StringUtils.trimToNull(record.getCancellationTimestamp()) != null) {
                            cancelDate = FormatUtils.parse(FormatUtils.TimestampSatFormat, record.getCancellationTimestamp());
                        }
                        try {
                            logger.onMessage("Nuevo status del CFDI " + record.getUuid() + ": " + record.getDisplayStatus());
                            controller.getRecordService().setIngresoFecha(existingRecord.getId(),
                                    record.getDisplayStatus(),
                                    cancelDate);
                        } catch (Exception e) {
                            // A failed status update is logged without the ERROR prefix, and
                            // checking continues with the next record.
                            logger.onMessage("[" + record.getReceiverName() + "]" + record.getUuid() + ": " + CatalogConstants.errorMessage(e));
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            logger.onMessage("------------------------------------------------------------------------");
            logger.onMessage("ERROR GENERAL: " + CatalogConstants.errorMessage(e));
        } finally {
            // Disconnection is logged and performed only when a client was opened.
            if (satNavigator != null) {
                logger.onMessage("Desconectando del SAT ...");
                satNavigator.close();
            }

            // TERMINADO and enableClose run on every path that enters the try, so the log can be
            // closed once the task ends.
            logger.onMessage("TERMINADO");
            logger.enableClose();
        }
    }
}
