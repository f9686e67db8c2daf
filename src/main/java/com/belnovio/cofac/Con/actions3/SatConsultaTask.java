/*
 * Runs in the background to query the SAT portal for received CFDIs and hand each batch of results
 * to the panel's processImport. Before connecting, it loads the stored statuses into a map keyed
 * by UUID and all supplier personas into a map keyed by RFC, so processImport can match results to
 * existing records. The dialog chooses the mode: by month, with one portal search per date range,
 * or by UUID list, with one search. Progress and errors go to the log dialog, which always ends
 * with "TERMINADO" and then allows closing.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.aux.catalog.ComplementFilter;
import com.belnovio.certs.DateRange;
import com.belnovio.aux.auX.AuX.records.CfdiPortalClient;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.support.CfdiStatusDto;
import com.belnovio.cofac.Con.actions2.DateRangeFilter;
import com.belnovio.cofac.dialogs.DownloadTypeDialog4;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.SatInvoiceSupport;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.FormatUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

class SatConsultaTask implements Runnable {
	final DownloadTypeDialog4 dialog;
	final TextAreaDialog log;
	final ComprobantesRecibidosPanel owner;

	SatConsultaTask(ComprobantesRecibidosPanel owner, DownloadTypeDialog4 dialog, TextAreaDialog log) {
		this.owner = owner;
		this.dialog = dialog;
		this.log = log;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(500);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		// The RFC is read from the catalog by key and trimmed, and a blank value becomes null.
		String rfc = StringUtils.trimToNull(owner.getCatalogoDao().nombrePorClave("__004__"));
		ObjectMapper objectMapper = owner.getObjectMapper();
		Map uuidToStatus = new HashMap<String, Object>();
		Map rfcToPersona = new HashMap<String, Object>();
		List statuses2 = null;
		List found = null;
		List dateRanges = null;
		String rfcEmisor = null;
		// This default complement type applies unless by-month mode replaces it with the dialog's
		// choice.
		String complementType = ComplementFilter.complement.getName();
		List uuids = null;
		if (dialog.isByMonthMode()) {
			dateRanges = dialog.getDateRanges();
			rfcEmisor = dialog.getRfcEmisor();
			complementType = dialog.getComplementType();
			// The stored statuses span from the first range's start to the last range's end, so
			// the ranges must be non-empty and in order.
			statuses2 = owner.getCatalogoDao().findEstatusCfdiEgreso(
					((DateRangeFilter) dateRanges.get(0)).startDate,
					((DateRangeFilter) dateRanges.get(dateRanges.size() - 1)).endDate);
		} else {
			uuids = dialog.getUuids();
			statuses2 = owner.getCatalogoDao().findEstatusCfdiEgresoPorClaves(uuids);
		}
		log.onMessage("Se encuentran " + statuses2.size()
				+ " comprobantes actualmente en sistema con el criterio de b\u00fasqueda indicado");
		for (Iterator ite = statuses2.iterator(); ite.hasNext();) {
			CfdiStatusDto st2 = (CfdiStatusDto) ite.next();
			// If a UUID appears twice, the later status replaces the earlier one; the same holds
			// for RFCs in the persona map below.
			uuidToStatus.put(st2.getUuid(), st2);
		}
		List personas = owner.getCatalogoDao().findPersonas(
				CollectionUtils.toList(new Filter[]{FilterFactory.eq("e.proveedor", Boolean.TRUE)}), null, -1, -1);
		for (Iterator ite = personas.iterator(); ite.hasNext();) {
			PersonaDto t = (PersonaDto) ite.next();
			rfcToPersona.put(t.getRfc(), t);
		}
		CfdiPortalClient client = null;
		try {
			// The license check comes first; if it fails, control goes to the catch block before
			// any connection is opened.
			owner.getAppService().checkLicenseValid();
			log.onMessage("Conectando con el sitio del SAT v4.0...");
			client = SatInvoiceSupport.openDownloadConnection(owner.getCatalogoDao(), log, rfc);
			client.loadReceptorPage();
			if (dateRanges != null) {
				for (Iterator ite = dateRanges.iterator(); ite.hasNext();) {
					DateRangeFilter next = (DateRangeFilter) ite.next();
					// A count of zero logs only the range name. Otherwise the count is appended
					// after a slash, formatted with TwoDigitsFormat, and count > 0 is also passed
					// to the DateRange.
					if (next.count == 0) {
						log.onMessage("Realizando consulta de Comprobantes recibidos para " + next.name);
					} else {
						log.onMessage("Realizando consulta de Comprobantes recibidos para " + next.name + "/"
								+ FormatUtils.TwoDigitsFormat.format(next.count));
					}
					found = client.searchReceptorByDateIntervals(CollectionUtils.toList(
							new DateRange[]{new DateRange(next.startDate, next.endDate, next.count > 0)}), rfcEmisor,
							complementType);
					// Each range is imported before the next search starts, so an error keeps the
					// earlier imports and skips the later ranges.
					owner.processImport(log, client, rfc, found, uuidToStatus, rfcToPersona, objectMapper);
				}
			} else {
				log.onMessage("Realizando consulta de Comprobantes recibidos por UUID...");
				found = client.searchReceptorByUuids(uuids);
				owner.processImport(log, client, rfc, found, uuidToStatus, rfcToPersona, objectMapper);
			}
		} catch (Exception ex) {
			// Any failure is printed and logged under a separator line, and the finally block
			// still runs.
			ex.printStackTrace();
			log.onMessage("------------------------------------------------------------------------");
			log.onMessage("ERROR GENERAL: " + CatalogConstants.errorMessage(ex));
		} finally {
			// The client is null when the failure happened before the connection was opened, so
			// there is nothing to close.
			if (client != null) {
				log.onMessage("Desconectando del SAT ...");
				client.close();
			}
			log.onMessage("TERMINADO");
			log.enableClose();
		}
	}
}
