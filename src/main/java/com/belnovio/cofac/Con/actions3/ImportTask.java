package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.support.CfdiStatusDto;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.dialogs.DownloadTypeDialog2;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.SatInvoiceSupport;
import com.belnovio.aux.catalog.ComplementFilter;
import com.belnovio.aux.auX.AuX.records.SatClient;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.List;

/**
 * Tarea que importa las retenciones recibidas desde el portal del SAT.
 */
class ImportTask implements Runnable {
	/**
	 * Criterio de búsqueda para el proceso de importación.
	 */
	final DownloadTypeDialog2 criteria;
	/**
	 * Aquí se despliegan texto que informan sobre el proceso realizado.
	 */
	final TextAreaDialog log;
	/**
	 * Las credenciales para el portal del SAT.
	 */
	final String credentials;
	/**
	 * Panel para las retenciones de pago recibidas.
	 */
	final RetencionPagoRecibidaView panel;

	/**
	 * Constructor para esta tarea.
	 *
	 * @param owner       Panel para las retenciones de pago recibidas.
	 * @param criteria    Criterio de búsqueda para el proceso de importación.
	 * @param montor      Lugar en donde se muestran las actividades.
	 * @param credentials Las credenciales para el portal del SAT.
	 */
	ImportTask(final RetencionPagoRecibidaView owner,
	           final DownloadTypeDialog2 criteria,
	           final TextAreaDialog montor,
	           final String credentials) {
		super();
		this.panel = owner;
		this.criteria = criteria;
		this.log = montor;
		this.credentials = credentials;
	}

	@Override
	public void run() {
		try {
			// An interrupt during this half-second pause is only printed; the import continues
			// afterwards.
			Thread.sleep(500);
		} catch (final InterruptedException e) {
			e.printStackTrace();
		}
		final var mapper = panel.getObjectMapper();
		final var dbStatusMap = new HashMap<String, CfdiStatusDto>();
		LocalDateTime firstDate = null;
		LocalDateTime lastDate = null;
		List<LocalDate> dateRanges = null;
		boolean includeTime = false;
		String searchType = null;
		String complement = ComplementFilter.DEFAULT.getName();
		List<String> uuids = null;
		List<CfdiStatusDto> dtosFromDb;

		// A month search reads index 0, so it needs at least one date range. Otherwise, the UUID
		// list drives both the database lookup and the SAT query.
		if (criteria.isMonthSearch()) {
			dateRanges = criteria.getDateRanges();
			includeTime = criteria.isDayFilterActive();
			searchType = criteria.getRfc();
			complement = criteria.getComplementType();
			firstDate = dateRanges.get(0).atStartOfDay();
			// With the day filter, the period ends at 23:59:59 of the last listed day. Without it,
			// it runs one month from the first day minus one second: the 1st at 00:00 ends on that
			// month's last day at 23:59:59.
			if (includeTime) {
				lastDate = LocalDateTime.of(dateRanges.get(dateRanges.size() - 1), LocalTime.of(23, 59, 59));
			} else {
				lastDate = firstDate.plusMonths(1).minusSeconds(1);
			}
			dtosFromDb = panel.getQueryService().findEstatusCfdiRecibidoPorFechaHora(firstDate, lastDate);
		} else {
			uuids = criteria.getUuids();
			dtosFromDb = panel.getQueryService().findEstatusCfdiRecibidoPorClaves(uuids);
		}
		log.onMessage("Se encuentran " + dtosFromDb.size() + " comprobantes actualmente en sistema con el criterio de búsqueda indicado");

		// Keyed by UUID; a repeated UUID keeps the last DTO read.
		for (final var dto : dtosFromDb) {
			dbStatusMap.put(dto.getUuid(), dto);
		}
		SatClient client = null;
		try {
			// Every failure from here on, including this connection, is logged as a general error
			// instead of being thrown.
			panel.getAppService().checkLicenseValid();
			log.onMessage("Conectando con el sitio del SAT v4.0...");
			client = SatInvoiceSupport.openRetentionDownloadConnection(panel.getQueryService(), log, credentials);

			log.onMessage("Realizando consulta de retenciones recibidas ...");
			client.selectReceptor();
			// dateRanges is non-null only for month searches, so this branch follows the choice
			// made above.
			if (dateRanges != null) {
				for (final var date : dateRanges) {
					log.onMessage("Realizando consulta de retenciones recibidos para " + date.toString());
					final var sessionData = client.buscarRetencionesReceptor(date, includeTime, searchType, complement);
					panel.processImportedXml(log, client, credentials, sessionData, dbStatusMap, mapper);
				}
			} else {
				log.onMessage("Realizando consulta de Comprobantes recibidos por UUID...");
				final var sessionData = client.buscarRetencionesReceptorPorUuid(uuids);
				panel.processImportedXml(log, client, credentials, sessionData, dbStatusMap, mapper);
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
			log.onMessage("------------------------------------------------------------------------");
			log.onMessage("ERROR GENERAL: " + CatalogConstants.errorMessage(ex));
		} finally {
			// The client is still null if opening the connection failed, so only an opened client
			// is closed; TERMINADO is logged either way.
			if (client != null) {
				log.onMessage("Desconectando del SAT ...");
				client.close();
			}
			log.onMessage("TERMINADO");
			log.enableClose();
		}
	}
}
