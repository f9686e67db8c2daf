/*
 * Runs on a background thread and brings CFDIs from the SAT portal into the local records for each
 * company in satSupports, one company after another. For each company it selects that company in
 * the owner's context and loads the UUIDs already stored for the date span. It then connects to
 * the portal and, for issued and/or received invoices, queries each date range, imports the CFDIs
 * not yet stored and updates the status of the ones that are. Progress goes to Swing labels
 * through the owner's schedule methods, and per-invoice failures collect in the owner's
 * emitidosErrors and recibidosErrors lists. A CofacException ends the whole run, while other
 * exceptions inside one company's processing end only that company.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.aux.error.SatLoginError;
import com.belnovio.aux.auX.AuX.records.CfdiPortalClient;
import com.belnovio.aux.auX.AuX.records.ScrapedInvoice;
import com.belnovio.aux.base.NodeAccessors;
import com.belnovio.certs.CfdiXml;
import com.belnovio.certs.DateRange;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.support.CfdiStatusDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionEgresoDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionIngresoDto;
import com.belnovio.cofac.dto.global.support.EmpresaDescargaMasivaDtoSupport;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.util.exception.CodedException;
import com.belnovio.cofac.util.exception.CofacException;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.SatInvoiceSupport;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.belnovio.common.util.NamedDescription;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Color;
import java.awt.Cursor;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

/**
 * Background task that downloads issued and received CFDIs from the SAT portal for each selected company.
 */
class DownloadTask implements Runnable {

        /**
         * Keeps the references it is given; none of the lists or maps is copied, so the caller
         * must not change them while the task runs. The two booleans choose which directions,
         * issued and/or received, are processed for every company.
         */
        DownloadTask(
                        final SatBulkImportPanel owner,
                        final List satSupports,
                        final Map statusLabels,
                        final Color startLabelColor,
                        final boolean satImportEmitido,
                        final Map satImportEmitidoStatusLabels,
                        final List satImportEmitidoDateRangeFilters,
                        final boolean satImportRecibido,
                        final Map satImportRecibidoStatusLabels,
                        final List satImportRecibidoDateRangeDailyFilters,
                        final Color finalLabelColor) {
                this.owner = owner;
                this.satSupports = satSupports;
                this.statusLabels = statusLabels;
                this.startLabelColor = startLabelColor;
                this.satImportEmitido = satImportEmitido;
                this.satImportEmitidoStatusLabels = satImportEmitidoStatusLabels;
                this.satImportEmitidoDateRangeFilters = satImportEmitidoDateRangeFilters;
                this.satImportRecibido = satImportRecibido;
                this.satImportRecibidoStatusLabels = satImportRecibidoStatusLabels;
                this.satImportRecibidoDateRangeDailyFilters = satImportRecibidoDateRangeDailyFilters;
                this.finalLabelColor = finalLabelColor;
        }

        /**
         * Each company is processed inside its own try/finally, so the portal connection is closed
         * and the company context restored even when that company fails. The outer finally runs on
         * every exit, including the early return on a CofacException, and reports the final error
         * count.
         */
        @Override
        public void run() {
                // Waits half a second before doing any work; if the thread is interrupted during
                // the wait, the interruption is only printed and the task carries on.
                try { Thread.sleep(500); } catch (InterruptedException interruptedException) { interruptedException.printStackTrace(); }
                try {
                        // The licence is checked before any database or portal work starts.
                        owner.getAppService().checkLicenseValid();
                        CatalogoDao catalogoDao = owner.getCatalogoDao();
                        RecordService recordService = owner.getRecordService();
                        ObjectMapper om = owner.getObjectMapper();
                        // Fresh lists are put on the owner for every run, so the error count shown
                        // at the end covers only this run; the outer finally reads both lists.
                        owner.emitidosErrors = new ArrayList();
                        owner.recibidosErrors = new ArrayList();
                        // Companies are handled strictly in list order, and the owner's
                        // cancellation check runs before each one and again before each costly
                        // step further down.
                        for (EmpresaDescargaMasivaDtoSupport satSupport : (List<EmpresaDescargaMasivaDtoSupport>) this.satSupports) {
                                owner.throwIfCancelled();
                                CfdiPortalClient importer = null;
                                // The per-company status label is looked up by company id, so
                                // statusLabels must hold an entry for every id in satSupports.
                                final JLabel rfcLabel = (JLabel) this.statusLabels.get(satSupport.getId());
                                owner.scheduleLabelColor(rfcLabel, this.startLabelColor);
                                String summaryMessage = null;
                                try {
                                        // Paired with restoreEmpresaId() in the inner finally,
                                        // which runs whether this company succeeds or fails.
                                        owner.getEmpresaContext().selectEmpresa(satSupport.getId());
                                        owner.scheduleLabelText(rfcLabel, "Consultando información actual en el sistema ...");
                                        Map rsStatusesEmitido = null;
                                        // Builds a map from UUID to stored status for issued
                                        // CFDIs. The query span runs from the start of the first
                                        // range to the end of the last range in the non-daily
                                        // list; with ranges January, February and March it covers
                                        // the start of January to the end of March. That list must
                                        // not be empty, because get(0) on an empty list throws,
                                        // and the generic catch then turns the failure into this
                                        // company's summary message.
                                        if (this.satImportEmitido) {
                                                rsStatusesEmitido = new HashMap();
                                                StatusLabelGroup labelGroup = (StatusLabelGroup) this.satImportEmitidoStatusLabels.get(satSupport.getId());
                                                Date dateStart = ((DateRangeFilter) this.satImportEmitidoDateRangeFilters.get(0)).startDate;
                                                Date dateEnd = ((DateRangeFilter) this.satImportEmitidoDateRangeFilters.get(this.satImportEmitidoDateRangeFilters.size() - 1)).endDate;
                                                List currentCfdis = catalogoDao.findEstatusCfdi(dateStart, dateEnd);
                                                // statusLabel1 shows how many issued CFDIs are
                                                // already stored in the queried span.
                                                owner.scheduleLabelText(labelGroup.statusLabel1, Integer.toString(currentCfdis.size()));
                                                for (Iterator iterator = currentCfdis.iterator(); iterator.hasNext(); ) {
                                                        CfdiStatusDto r = (CfdiStatusDto) iterator.next();
                                                        // Keys are UUIDs, so if two stored rows share a UUID
                                                        // the later one replaces the earlier. The map is
                                                        // what tells new portal results apart from known
                                                        // ones.
                                                        rsStatusesEmitido.put(r.getUuid(), r);
                                                }
                                        }
                                        Map rsStatusesRecibido = null;
                                        if (this.satImportRecibido) {
                                                rsStatusesRecibido = new HashMap();
                                                Map rsProveedores = new HashMap();
                                                StatusLabelGroup labelGroup = (StatusLabelGroup) this.satImportRecibidoStatusLabels.get(satSupport.getId());
                                                // The span for received CFDIs is taken from the same
                                                // non-daily range list as for issued ones, so both
                                                // stored-status queries cover the same dates.
                                                Date dateStart = ((DateRangeFilter) this.satImportEmitidoDateRangeFilters.get(0)).startDate;
                                                Date dateEnd = ((DateRangeFilter) this.satImportEmitidoDateRangeFilters.get(this.satImportEmitidoDateRangeFilters.size() - 1)).endDate;
                                                List currentCfdis = catalogoDao.findEstatusCfdiEgreso(dateStart, dateEnd);
                                                owner.scheduleLabelText(labelGroup.statusLabel1, Integer.toString(currentCfdis.size()));
                                                for (Iterator iterator = currentCfdis.iterator(); iterator.hasNext(); ) {
                                                        CfdiStatusDto r = (CfdiStatusDto) iterator.next();
                                                        rsStatusesRecibido.put(r.getUuid(), r);
                                                }
                                                // Loads every person flagged as supplier and keys
                                                // them by RFC; when two persons share an RFC, the
                                                // later one in the result wins.
                                                List personasList = catalogoDao.findPersonas(CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.proveedor", Boolean.TRUE)}), null, -1, -1);
                                                for (Iterator iterator = personasList.iterator(); iterator.hasNext(); ) {
                                                        PersonaDto p = (PersonaDto) iterator.next();
                                                        rsProveedores.put(p.getRfc(), p);
                                                }
                                        }
                                        // The company's own RFC is read from the catalog. A blank
                                        // value becomes null and Assert.notNull then throws
                                        // IllegalArgumentException, which the generic catch below
                                        // shows as this company's summary message. Every
                                        // downloaded XML is checked against this RFC.
                                        final String rfc = StringUtils.trimToNull(catalogoDao.nombrePorClave("__004__"));
                                        Assert.notNull(rfc, "No tiene configurado el RFC");
                                        owner.throwIfCancelled();
                                        owner.scheduleLabelText(rfcLabel, "Conectando al SAT ...");
                                        // Assigning importer here is what lets the inner finally
                                        // close the connection; if opening fails, importer stays
                                        // null and no close is attempted.
                                        importer = SatInvoiceSupport.openDownloadConnection(catalogoDao, owner.getWindow(), rfc);
                                        if (this.satImportEmitido) {
                                                owner.throwIfCancelled();
                                                StatusLabelGroup labelGroup = (StatusLabelGroup) this.satImportEmitidoStatusLabels.get(satSupport.getId());
                                                // For issued CFDIs the RFC filter comes from
                                                // receptorRfcField, with a blank field becoming
                                                // null, and the status filter is the name of the
                                                // item selected in receptorComplementCombo.
                                                final String emisorRfc = StringUtils.trimToNull(owner.receptorRfcField.getText());
                                                final String estatus = ((NamedDescription) owner.receptorComplementCombo.getSelectedItem()).getName();
                                                int countPrevio = 0;
                                                int countNuevo = 0;
                                                int countImportado = 0;
                                                int countImportadoError = 0;
                                                int countActualizado = 0;
                                                owner.scheduleLabelText(rfcLabel, "Realizando consulta de CFDI's emitidos ...");
                                                // The issuer page is loaded once per company, before
                                                // any issued-date search runs.
                                                importer.loadEmisorPage();
                                                final List dateRanges;
                                                // Companies whose emission setting is "Diaria" are
                                                // queried over the daily range list; any other
                                                // setting uses the non-daily list.
                                                if ("Diaria".equals(satSupport.getEmision())) {
                                                        dateRanges = this.satImportRecibidoDateRangeDailyFilters;
                                                } else {
                                                        dateRanges = this.satImportEmitidoDateRangeFilters;
                                                }
                                                for (Iterator iter = dateRanges.iterator(); iter.hasNext(); ) {
                                                        owner.throwIfCancelled();
                                                        DateRangeFilter range = (DateRangeFilter) iter.next();
                                                        List rsResultadosNuevo = new ArrayList();
                                                        List rsResultadosPrevio = new ArrayList();
                                                        // The label shows only the range name when its count
                                                        // is 0; otherwise it shows the name, a slash and the
                                                        // count formatted with TwoDigitsFormat.
                                                        if (range.count == 0) {
                                                                owner.scheduleLabelText(rfcLabel, "Consultando Emitidos " + range.name);
                                                        } else {
                                                                owner.scheduleLabelText(rfcLabel, "Consultando Emitidos " + range.name + "/" + FormatUtils.TwoDigitsFormat.format(range.count));
                                                        }
                                                        List files = importer.searchByDateRangeFiltered(range.startDate, range.endDate, emisorRfc, estatus);
                                                        // Drains the search result by removing from the
                                                        // front, so the list returned by the portal client
                                                        // is left empty. A UUID already in the stored-status
                                                        // map goes to the previo list and any other UUID
                                                        // goes to the nuevo list.
                                                        while (files.size() > 0) {
                                                                final ScrapedInvoice f = (ScrapedInvoice) files.remove(0);
                                                                if (rsStatusesEmitido.containsKey(f.getUuid())) {
                                                                        rsResultadosPrevio.add(f);
                                                                } else {
                                                                        rsResultadosNuevo.add(f);
                                                                }
                                                        }
                                                        // Both counters run across all ranges of this
                                                        // company, so statusLabel2 shows the total found so
                                                        // far. statusLabel3, by contrast, shows only this
                                                        // range's new count. For example, if range one finds
                                                        // 3 known and 2 new CFDIs and range two finds 1
                                                        // known and 4 new, statusLabel2 shows 5 and then 10,
                                                        // while statusLabel3 shows 2 and then 4.
                                                        countPrevio += rsResultadosPrevio.size();
                                                        countNuevo += rsResultadosNuevo.size();
                                                        owner.scheduleLabelText(labelGroup.statusLabel2, Integer.toString(countPrevio + countNuevo));
                                                        String sNuevo = Integer.toString(rsResultadosNuevo.size());
                                                        owner.scheduleLabelText(labelGroup.statusLabel3, sNuevo);
                                                        if (rsResultadosNuevo.size() > 0) {
                                                                owner.throwIfCancelled();
                                                                owner.scheduleLabelText(rfcLabel, "Descargando CFDI's emitidos ...");
                                                                String tString = "/" + sNuevo;
                                                                owner.scheduleLabelText(labelGroup.statusLabel4, "0" + tString);
                                                                // statusLabel4 shows progress as position over total
                                                                // for this range, starting at "0/n" and moving to
                                                                // "1/n" before the first download.
                                                                for (int i = 0; i < rsResultadosNuevo.size(); ++i) {
                                                                        owner.scheduleLabelText(labelGroup.statusLabel4, Integer.toString(i + 1) + tString);
                                                                        final ScrapedInvoice f = (ScrapedInvoice) rsResultadosNuevo.get(i);
                                                                        // Without acuse parameters the XML is not
                                                                        // downloaded; the CFDI is logged as cancelled with
                                                                        // its XML unavailable, and it is not counted in
                                                                        // countImportadoError.
                                                                        if (f.getAcuseParams() == null) {
                                                                                owner.emitidosErrors.add(satSupport.getAlias() + " [" + f.getReceiverName() + "]" + f.getUuid() + ": El CFDI está cancelado y el XML no está disponible");
                                                                        } else {
                                                                                // The download runs outside the try below, so a
                                                                                // download exception is not logged per invoice; it
                                                                                // ends this company's processing through the outer
                                                                                // catch.
                                                                                byte[] previo = importer.downloadXmlBytes(f);
                                                                                FacturacionIngresoDto fDto = null;
                                                                                // Validates before anything is stored. A non-null
                                                                                // extra value from the portal is raised as the error
                                                                                // text, and the XML is parsed and converted. The
                                                                                // issuer RFC must then equal the company RFC. Any
                                                                                // failure other than CofacException is logged for
                                                                                // this invoice and the loop moves to the next one,
                                                                                // so nothing is saved for it.
                                                                                try {
                                                                                        owner.throwIfCancelled();
                                                                                        if (f.getExtra() != null) {
                                                                                                throw new RuntimeException(f.getExtra());
                                                                                        }
                                                                                        NodeAccessors xDoc = CfdiXml.readCfdi(previo);
                                                                                        fDto = SatInvoiceSupport.toIncomeDto(xDoc, f, owner.getObjectMapper());
                                                                                        if (!rfc.equals(xDoc.getEmisor().getRfc())) {
                                                                                                throw new RuntimeException("El RFC [" + xDoc.getEmisor().getRfc() + "] del emisor es diferente al RFC [" + rfc + "] del contribuyente");
                                                                                        }
                                                                                } catch (CofacException ce) {
                                                                                        // A CofacException is rethrown and passes through
                                                                                        // the per-company catch, so it ends the whole run
                                                                                        // rather than just this invoice.
                                                                                        throw ce;
                                                                                } catch (Exception e) {
                                                                                        owner.emitidosErrors.add(satSupport.getAlias() + " [" + f.getReceiverName() + "]" + f.getUuid() + ": " + CatalogConstants.errorMessage(e));
                                                                                        continue;
                                                                                }
                                                                                // The XML is stored first, and its id links the DTO
                                                                                // to it. If the import below fails for good, this id
                                                                                // is passed to cancelCotizacionLegacy.
                                                                                int previoCotizacionId = recordService.saveArchivoConfiguracion(f.getUuid() + ".xml", previo);
                                                                                fDto.setXmlId(previoCotizacionId);
                                                                                try {
                                                                                        // Retries the import until it succeeds. When
                                                                                        // timbrarIngreso throws a CodedException, its code
                                                                                        // is used as a UUID and searched among issued CFDIs
                                                                                        // on the portal. Exactly one match is downloaded,
                                                                                        // validated, stored and imported, and then the
                                                                                        // original is tried again. With zero or several
                                                                                        // matches, or if the import of the matched CFDI
                                                                                        // fails, the original exception is rethrown. For
                                                                                        // example, if importing A fails with code B, then B
                                                                                        // is imported and A is retried, and the loop repeats
                                                                                        // for as long as each attempt names another CFDI
                                                                                        // that can be found.
                                                                                        while (true) {
                                                                                                try {
                                                                                                        recordService.timbrarIngreso(fDto);
                                                                                                        ++countImportado;
                                                                                                        break;
                                                                                                } catch (CodedException importedE) {
                                                                                                        // Import the CFDI named by the error, then retry
                                                                                                        List acuseList = importer.searchEmitidoByUuids(CollectionUtils.toList(new String[]{importedE.getCode()}));
                                                                                                        if (acuseList.size() != 1) {
                                                                                                                throw importedE;
                                                                                                        }
                                                                                                        ScrapedInvoice acuse = (ScrapedInvoice) acuseList.get(0);
                                                                                                        byte[] acuseXml = importer.downloadXmlBytes(acuse);
                                                                                                        FacturacionIngresoDto acuseDto;
                                                                                                        if (acuse.getExtra() != null) {
                                                                                                                throw new RuntimeException(acuse.getExtra());
                                                                                                        }
                                                                                                        acuseDto = SatInvoiceSupport.toIncomeDto(CfdiXml.readCfdi(acuseXml), acuse, om);
                                                                                                        int xmlId = recordService.saveArchivoConfiguracion(acuse.getUuid() + ".xml", acuseXml);
                                                                                                        acuseDto.setXmlId(xmlId);
                                                                                                        try {
                                                                                                                recordService.timbrarIngreso(acuseDto);
                                                                                                        } catch (Exception acuseError) {
                                                                                                                // The XML stored for the matched CFDI is cancelled
                                                                                                                // before the original error is rethrown; a failure
                                                                                                                // to cancel is only printed.
                                                                                                                try { recordService.cancelCotizacionLegacy(xmlId); } catch (Exception cancelError) { cancelError.printStackTrace(); }
                                                                                                                throw importedE;
                                                                                                        }
                                                                                                }
                                                                                        }
                                                                                } catch (SatLoginError anyE) {
                                                                                        throw anyE;
                                                                                } catch (Exception anyE) {
                                                                                        anyE.printStackTrace();
                                                                                        owner.emitidosErrors.add(satSupport.getAlias() + " [" + f.getReceiverName() + "]" + f.getUuid() + ": " + CatalogConstants.errorMessage(anyE));
                                                                                        ++countImportadoError;
                                                                                        try { recordService.cancelCotizacionLegacy(previoCotizacionId); } catch (Exception cancelError) { cancelError.printStackTrace(); }
                                                                                }
                                                                        }
                                                                }
                                                                // statusLabel5 and statusLabel6 show the running
                                                                // totals of imported and failed CFDIs for this
                                                                // company across all ranges processed so far.
                                                                owner.scheduleLabelText(labelGroup.statusLabel5, Integer.toString(countImportado));
                                                                owner.scheduleLabelText(labelGroup.statusLabel6, Integer.toString(countImportadoError));
                                                        } else {
                                                                owner.scheduleLabelText(labelGroup.statusLabel4, "0/0");
                                                        }
                                                        // For CFDIs already stored, the record is updated
                                                        // only when the stored status differs from the
                                                        // status the portal shows. The map lookup never
                                                        // returns null here, because previo holds only UUIDs
                                                        // found in that map.
                                                        if (rsResultadosPrevio.size() > 0) {
                                                                owner.scheduleLabelText(rfcLabel, "Actualizando CFDI's emitidos que lo requiren ...");
                                                                for (int i = 0; i < rsResultadosPrevio.size(); ++i) {
                                                                        final ScrapedInvoice f = (ScrapedInvoice) rsResultadosPrevio.get(i);
                                                                        final CfdiStatusDto c = (CfdiStatusDto) rsStatusesEmitido.get(f.getUuid());
                                                                        if (!c.getStatus().equals(f.getDisplayStatus())) {
                                                                                Date fCancelacion = null;
                                                                                // A blank cancellation timestamp leaves the date
                                                                                // null; otherwise it is parsed with
                                                                                // TimestampSatFormat, and a parse failure escapes to
                                                                                // the per-company catch.
                                                                                if (StringUtils.trimToNull(f.getCancellationTimestamp()) != null) {
                                                                                        fCancelacion = FormatUtils.parse(FormatUtils.TimestampSatFormat, f.getCancellationTimestamp());
                                                                                }
                                                                                try {
                                                                                        // Update failures are logged per invoice and do not
                                                                                        // stop the loop; statusLabel7 then shows the running
                                                                                        // total of updated CFDIs.
                                                                                        recordService.setIngresoFecha(c.getId(), f.getDisplayStatus(), fCancelacion);
                                                                                        ++countActualizado;
                                                                                } catch (Exception anyE) {
                                                                                        owner.emitidosErrors.add(satSupport.getAlias() + " [" + f.getReceiverName() + "]" + f.getUuid() + ": " + CatalogConstants.errorMessage(anyE));
                                                                                }
                                                                        }
                                                                }
                                                                owner.scheduleLabelText(labelGroup.statusLabel7, Integer.toString(countActualizado));
                                                        }
                                                }
                                        }
                                        // The received branch mirrors the issued branch but works
                                        // on the receiver page, the egreso records and
                                        // recibidosErrors. Its RFC filter comes from
                                        // emisorRfcField and its status filter from
                                        // emisorComplementCombo.
                                        if (this.satImportRecibido) {
                                                owner.throwIfCancelled();
                                                StatusLabelGroup labelGroup = (StatusLabelGroup) this.satImportRecibidoStatusLabels.get(satSupport.getId());
                                                final String receptorRfc = StringUtils.trimToNull(owner.emisorRfcField.getText());
                                                final String estatus = ((NamedDescription) owner.emisorComplementCombo.getSelectedItem()).getName();
                                                int countPrevio = 0;
                                                int countNuevo = 0;
                                                int countImportado = 0;
                                                int countImportadoError = 0;
                                                int countActualizado = 0;
                                                owner.scheduleLabelText(rfcLabel, "Realizando consulta de CFDI's recibidos ...");
                                                // The receiver page must be loaded before
                                                // searchReceptorByDateIntervals is called; it is
                                                // loaded once per company.
                                                importer.loadReceptorPage();
                                                final List dateRanges;
                                                // A "Diaria" reception setting selects the daily
                                                // range list and sets the flag passed in each
                                                // DateRange; any other setting uses the non-daily
                                                // list with the flag false.
                                                if ("Diaria".equals(satSupport.getRecepcion())) {
                                                        dateRanges = this.satImportRecibidoDateRangeDailyFilters;
                                                } else {
                                                        dateRanges = this.satImportEmitidoDateRangeFilters;
                                                }
                                                for (Iterator iter = dateRanges.iterator(); iter.hasNext(); ) {
                                                        owner.throwIfCancelled();
                                                        DateRangeFilter range = (DateRangeFilter) iter.next();
                                                        List rsResultadosNuevo = new ArrayList();
                                                        List rsResultadosPrevio = new ArrayList();
                                                        String dText;
                                                        if (range.count == 0) {
                                                                dText = range.name;
                                                        } else {
                                                                dText = range.name + "/" + FormatUtils.TwoDigitsFormat.format(range.count);
                                                        }
                                                        owner.scheduleLabelText(rfcLabel, "Consultando Recibidos " + dText);
                                                        List files = importer.searchReceptorByDateIntervals(CollectionUtils.toList(new DateRange[]{new DateRange(range.startDate, range.endDate, "Diaria".equals(satSupport.getRecepcion()))}), receptorRfc, estatus);
                                                        // A result of 500 or more is recorded as a warning
                                                        // that suggests the daily setting, but the CFDIs
                                                        // that were returned are still processed below.
                                                        if (files.size() >= 500) {
                                                                owner.recibidosErrors.add(satSupport.getAlias() + " Para la búsqueda '" + dText + "' se obtuvieron 500 o más CFDI's exactamente, cambie la configuración a descarga Diaria");
                                                        }
                                                        while (files.size() > 0) {
                                                                final ScrapedInvoice f = (ScrapedInvoice) files.remove(0);
                                                                if (rsStatusesRecibido.containsKey(f.getUuid())) {
                                                                        rsResultadosPrevio.add(f);
                                                                } else {
                                                                        rsResultadosNuevo.add(f);
                                                                }
                                                        }
                                                        countPrevio += rsResultadosPrevio.size();
                                                        countNuevo += rsResultadosNuevo.size();
                                                        owner.scheduleLabelText(labelGroup.statusLabel2, Integer.toString(countPrevio + countNuevo));
                                                        String sNuevo = Integer.toString(rsResultadosNuevo.size());
                                                        owner.scheduleLabelText(labelGroup.statusLabel3, sNuevo);
                                                        if (rsResultadosNuevo.size() > 0) {
                                                                owner.throwIfCancelled();
                                                                owner.scheduleLabelText(rfcLabel, "Descargando CFDI's recibidos...");
                                                                String tString = "/" + sNuevo;
                                                                owner.scheduleLabelText(labelGroup.statusLabel4, "0" + tString);
                                                                for (int i = 0; i < rsResultadosNuevo.size(); ++i) {
                                                                        owner.scheduleLabelText(labelGroup.statusLabel4, Integer.toString(i + 1) + tString);
                                                                        final ScrapedInvoice f = (ScrapedInvoice) rsResultadosNuevo.get(i);
                                                                        if (f.getAcuseParams() == null) {
                                                                                owner.recibidosErrors.add(satSupport.getAlias() + " [" + f.getReceiverName() + "]" + f.getUuid() + ": El CFDI está cancelado y el XML no está disponible");
                                                                        } else {
                                                                                byte[] previo = importer.downloadXmlBytes(f);
                                                                                FacturacionEgresoDto fDto = null;
                                                                                try {
                                                                                        owner.throwIfCancelled();
                                                                                        if (f.getExtra() != null) {
                                                                                                throw new RuntimeException(f.getExtra());
                                                                                        }
                                                                                        NodeAccessors xDoc = CfdiXml.readCfdi(previo);
                                                                                        fDto = SatInvoiceSupport.toExpenseDto(xDoc, f, om);
                                                                                        // Received CFDIs are checked against the receiver
                                                                                        // RFC rather than the issuer RFC. A SatLoginError is
                                                                                        // rethrown here ahead of the generic catch, so it is
                                                                                        // not logged as a per-invoice error.
                                                                                        if (!rfc.equals(xDoc.getReceptor().getRfc())) {
                                                                                                throw new RuntimeException("El RFC [" + xDoc.getReceptor().getRfc() + "] del receptor es diferente al RFC [" + rfc + "] del contribuyente");
                                                                                        }
                                                                                } catch (SatLoginError sle) {
                                                                                        throw sle;
                                                                                } catch (CofacException ce) {
                                                                                        throw ce;
                                                                                } catch (Exception e) {
                                                                                        owner.recibidosErrors.add(satSupport.getAlias() + " [" + f.getReceiverName() + "]" + f.getUuid() + ": " + CatalogConstants.errorMessage(e));
                                                                                        continue;
                                                                                }
                                                                                int previoCotizacionId = recordService.saveArchivoConfiguracion(f.getUuid() + ".xml", previo);
                                                                                fDto.setXmlId(previoCotizacionId);
                                                                                try {
                                                                                        while (true) {
                                                                                                try {
                                                                                                        recordService.timbrarEgreso(fDto);
                                                                                                        ++countImportado;
                                                                                                        break;
                                                                                                } catch (CodedException importedE) {
                                                                                                        // Import the CFDI named by the error, then retry
                                                                                                        List acuseList = importer.searchReceptorByUuids(CollectionUtils.toList(new String[]{importedE.getCode()}));
                                                                                                        if (acuseList.size() != 1) {
                                                                                                                throw importedE;
                                                                                                        }
                                                                                                        ScrapedInvoice acuse = (ScrapedInvoice) acuseList.get(0);
                                                                                                        byte[] acuseXml = importer.downloadXmlBytes(acuse);
                                                                                                        FacturacionEgresoDto acuseDto;
                                                                                                        if (acuse.getExtra() != null) {
                                                                                                                throw new RuntimeException(acuse.getExtra());
                                                                                                        }
                                                                                                        acuseDto = SatInvoiceSupport.toExpenseDto(CfdiXml.readCfdi(acuseXml), acuse, om);
                                                                                                        int xmlId = recordService.saveArchivoConfiguracion(acuse.getUuid() + ".xml", acuseXml);
                                                                                                        acuseDto.setXmlId(xmlId);
                                                                                                        try {
                                                                                                                recordService.timbrarEgreso(acuseDto);
                                                                                                        } catch (Exception acuseError) {
                                                                                                                try { recordService.cancelCotizacionLegacy(xmlId); } catch (Exception cancelError) { cancelError.printStackTrace(); }
                                                                                                                throw importedE;
                                                                                                        }
                                                                                                }
                                                                                        }
                                                                                } catch (SatLoginError anyE) {
                                                                                        throw anyE;
                                                                                } catch (Exception anyE) {
                                                                                        anyE.printStackTrace();
                                                                                        owner.recibidosErrors.add(satSupport.getAlias() + " [" + f.getReceiverName() + "]" + f.getUuid() + ": " + CatalogConstants.errorMessage(anyE));
                                                                                        ++countImportadoError;
                                                                                        try { recordService.cancelCotizacionLegacy(previoCotizacionId); } catch (Exception cancelError) { cancelError.printStackTrace(); }
                                                                                }
                                                                        }
                                                                }
                                                                owner.scheduleLabelText(labelGroup.statusLabel5, Integer.toString(countImportado));
                                                                owner.scheduleLabelText(labelGroup.statusLabel6, Integer.toString(countImportadoError));
                                                        } else {
                                                                owner.scheduleLabelText(labelGroup.statusLabel4, "0/0");
                                                        }
                                                        // When a received status differs, the update is not
                                                        // wrapped per invoice, so a failure here ends this
                                                        // company's processing through the outer catch.
                                                        if (rsResultadosPrevio.size() > 0) {
                                                                owner.scheduleLabelText(rfcLabel, "Actualizando CFDI's recibidos que lo requiren ...");
                                                                for (int i = 0; i < rsResultadosPrevio.size(); ++i) {
                                                                        final ScrapedInvoice f = (ScrapedInvoice) rsResultadosPrevio.get(i);
                                                                        final CfdiStatusDto c = (CfdiStatusDto) rsStatusesRecibido.get(f.getUuid());
                                                                        if (!c.getStatus().equals(f.getDisplayStatus())) {
                                                                                Date fCancelacion = null;
                                                                                if (StringUtils.trimToNull(f.getCancellationTimestamp()) != null) {
                                                                                        fCancelacion = FormatUtils.parse(FormatUtils.TimestampSatFormat, f.getCancellationTimestamp());
                                                                                }
                                                                                recordService.updateEgresoFecha(c.getId(), f.getDisplayStatus(), fCancelacion);
                                                                                ++countActualizado;
                                                                        }
                                                                }
                                                                owner.scheduleLabelText(labelGroup.statusLabel7, Integer.toString(countActualizado));
                                                        }
                                                }
                                        }
                                } catch (CofacException ce) {
                                        throw ce;
                                } catch (Exception e) {
                                        e.printStackTrace();
                                        summaryMessage = CatalogConstants.errorMessage(e);
                                } finally {
                                        // Closes the portal connection, if one was opened, and
                                        // writes the final label: "Terminado" in the final colour
                                        // when no summary message was set, otherwise the error
                                        // message. Exceptions raised here are only printed, and
                                        // the inner finally always restores the company context so
                                        // that the next company starts clean.
                                        try {
                                                if (importer != null) {
                                                        owner.scheduleLabelText(rfcLabel, "Desconectando del SAT ...");
                                                        importer.close();
                                                }
                                                if (summaryMessage == null) {
                                                        owner.scheduleLabelColor(rfcLabel, this.finalLabelColor);
                                                        owner.scheduleLabelText(rfcLabel, "Terminado");
                                                } else {
                                                        owner.scheduleLabelText(rfcLabel, summaryMessage);
                                                }
                                        } catch (Exception e) {
                                                e.printStackTrace();
                                        } finally {
                                                owner.getEmpresaContext().restoreEmpresaId();
                                        }
                                }
                        }
                } catch (CofacException ce) {
                        return;
                } finally {
                        // The total error count is the sum of both lists; for example, 2 issued
                        // and 3 received failures show "5 Errores" in red with a hand cursor, and
                        // a RefreshTask is queued. With no errors, the cursor is reset to the
                        // default.
                        owner.elapsedTimer.stop();
                        if (owner.emitidosErrors.size() > 0 || owner.recibidosErrors.size() > 0) {
                                owner.scheduleLabelText(owner.statusLabel, (owner.emitidosErrors.size() + owner.recibidosErrors.size()) + " Errores");
                                owner.scheduleLabelColor(owner.statusLabel, Color.red);
                                owner.statusLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                                SwingInvoker.invokeLater(new RefreshTask(this));
                        } else {
                                owner.statusLabel.setCursor(Cursor.getDefaultCursor());
                        }
                        // FireImportStartedTask is always queued on the Swing thread, and
                        // CloseWindowTask is queued as well when the owner still holds a current
                        // task.
                        SwingInvoker.invokeLater(new FireImportStartedTask(this));
                        if (owner.currentTask != null) {
                                SwingInvoker.invokeLater(new CloseWindowTask(this));
                        }
                }
        }

        final SatBulkImportPanel owner;
        final List satSupports;
        /**
         * Per-company status labels, keyed by company id.
         */
        final Map statusLabels;
        final Color startLabelColor;
        final boolean satImportEmitido;
        final Map satImportEmitidoStatusLabels;
        /**
         * Ordered date ranges. The first start and the last end set the span of both stored-status
         * queries, and the list itself is searched by every direction whose setting is not
         * "Diaria".
         */
        final List satImportEmitidoDateRangeFilters;
        final boolean satImportRecibido;
        final Map satImportRecibidoStatusLabels;
        /**
         * Daily ranges, used for any direction whose setting is "Diaria".
         */
        final List satImportRecibidoDateRangeDailyFilters;
        final Color finalLabelColor;
}
