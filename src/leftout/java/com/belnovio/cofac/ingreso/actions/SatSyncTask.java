/*
 * Background job that reconciles income CFDIs stored locally with those the SAT reports for the
 * same criteria: a date range with receiver RFC and complement, or a list of UUIDs from the
 * download dialog. Local statuses are put into a map keyed by UUID, a SAT connection is opened and
 * searched, and each result is classed as new or existing by that map. New records are downloaded,
 * parsed, checked against the taxpayer RFC and saved as XML plus an income row. Existing ones get
 * their status updated when it differs. Progress and per-record errors go to the text dialog, and
 * finally closes the connection.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.cfdi.catalog.ComplementType;
import com.belnovio.aux.cancel.CfdiRecord;
import com.belnovio.aux.cancel.SatPasswordConnection;
import com.belnovio.cfdi.sat.model.LicenseManager;
import com.belnovio.certs.CfdiXml;
import com.belnovio.cofac.AppHelpers.CfdiSatHelper;
import com.belnovio.cofac.AppHelpers.MonthNames;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.dialogs2.DownloadTypeDialog;
import com.belnovio.cofac.dto.empresa.support.CfdiStatusDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionIngresoDto;
import com.belnovio.common.util.FormatUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

class SatSyncTask implements Runnable {

	final DownloadTypeDialog consulta;
	final TextDialog log;
	/**
	 * Chooses the SAT protocol version for the connection: true for 4.0, false for 3.3.
	 */
	final boolean version40;
	/**
	 * Taxpayer RFC used to open the connection and compared with each downloaded issuer RFC.
	 */
	final String rfc;
	final IngresoFacturasPanel servicio;

	SatSyncTask(final IngresoFacturasPanel servicio,
			final DownloadTypeDialog consulta, final TextDialog log,
			final boolean version40, final String rfc) {
		this.servicio = servicio;
		this.consulta = consulta;
		this.log = log;
		this.version40 = version40;
		this.rfc = rfc;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(500);
		} catch (InterruptedException ex1) {
			ex1.printStackTrace();
		}
		// Map from UUID to CfdiStatusDto for records already in the system; lookups in it decide
		// whether a SAT result is new or existing.
		final Map statusByUuid = new HashMap();
		SatPasswordConnection conexion = null;

		// ---------------------------------------------------------------
		// Obtenemos los datos generales
		// ---------------------------------------------------------------
		Date startDate = null;
		Date endDate = null;
		String rfcReceptor = null;
		// Default complement, replaced only when the dialog uses a date filter; the UUID search
		// never reads it.
		String complemento = ComplementType.DEFAULT
				.getName();
		List uuids = null;
		List statusList;
		// ---------------------------------------------------------------
		// Inicialmente determinamos si la busqueda es por fechas o por uuids
		// ---------------------------------------------------------------
		if (consulta.isDateFilterActive()) {
			startDate = consulta.getStartDate();
			endDate = consulta.getEndDate();
			rfcReceptor = consulta.getRfcReceptor();
			complemento = consulta.getComplementType();
			// The local lookup uses only the date range, while the SAT search below also filters
			// by receiver RFC and complement.
			statusList = servicio.getIngresoService().findCfdiStatusByDates(startDate, endDate);
		} else {
			uuids = consulta.getUuids();
			statusList = servicio.getIngresoService().findCfdiStatusByUuids(uuids);
		}
		// ---------------------------------------------------------------
		// Obtenemos el estado actual de los CFDI's, y los colocamos en un Map
		// ---------------------------------------------------------------
		log.appendText("Se encuentran " + statusList.size()
				+ " comprobantes actualmente en sistema con el criterio de búsqueda indicado");
		{
			final Iterator it = statusList.iterator();
			while (it.hasNext()) {
				final CfdiStatusDto dto = (CfdiStatusDto) it.next();
				statusByUuid.put(dto.getUuid(), dto);
			}
		}
		try {
			log.appendText("Conectando con el sitio del SAT v"
					+ (version40 ? "4.0..." : "3.3..."));
			conexion = CfdiSatHelper.createConnection(servicio.getIngresoService(), log, rfc, version40);
			log.appendText("Realizando consulta de Comprobantes emitidos ...");
			conexion.login();
			// -------------------------------------------
			// Se realiza la consulta por fecha o por uuid, dependiendo del tipo
			// de búsqueda
			// -------------------------------------------
			List encontrados = null;
			// startDate is set only in the date-filter branch, so null here selects the UUID
			// search.
			if (startDate != null) {
				encontrados = conexion.searchCfdis(startDate, endDate,
						rfcReceptor, complemento);
			} else {
				encontrados = conexion.searchByUuids(uuids);
			}
			final int size = encontrados.size();
			final List nuevos = new ArrayList();
			final List existentes = new ArrayList();
			// ----------------------------------------------
			// Separamos la información en Nuevos y Existentes
			// ----------------------------------------------
			while (encontrados.size() > 0) {
				final CfdiRecord record = (CfdiRecord) encontrados.remove(0);
				if (statusByUuid.containsKey(record.getUuid())) {
					existentes.add(record);
				} else {
					nuevos.add(record);
				}
			}
			log.appendText("Se encontraron " + size + " CFDI's, " + nuevos.size()
					+ " nuevos y " + existentes.size() + " existentes");
			// ----------------------------------------------
			// Procesamos los nuevos comprobantes
			// ----------------------------------------------
			if (nuevos.size() > 0) {
				log.appendText("Descargando Comprobantes nuevos ...");
				final String s1 = " de " + Integer.toString(nuevos.size());
				for (int i = 0; i < nuevos.size(); i++) {
					log.appendText(Integer.toString(i + 1) + s1);
					final CfdiRecord record = (CfdiRecord) nuevos.get(i);
					// Caso en que el CFDI esta cancelado y no tiene el XML, lo
					// ignoramos
					if (record.getXml() == null) {
						log.appendText("IGNORADO por que el Comprobante está cancelado y el XML no está disponible");
					} else {
						final byte[] bs = conexion.downloadXml(record);
						// The download's outcome is read from the record's error field after the
						// call; a non-null error skips the record.
						if (record.getError() != null) {
							log.appendText("ERROR [" + record.getTipo() + "]"
									+ record.getUuid() + ": " + record.getError());
						} else {
							FacturacionIngresoDto dto;
							try {
								final LicenseManager licencia = CfdiXml.readCfdi(bs);
								dto = CfdiSatHelper.toIncomeDto(licencia);
								CfdiSatHelper.applyCancellationToIncome(dto, 
										record, servicio.getObjectMapper());
								// The RFC check comes after conversion and its exception lands in
								// the same catch, so a CFDI issued by another taxpayer is logged
								// and skipped before any XML is stored.
								if (!rfc.equals(licencia.getEmisor().getRfc())) {
									throw new RuntimeException("El RFC ["
											+ licencia.getEmisor().getRfc()
											+ "] del emisor es diferente al RFC ["
											+ rfc + "] del contribuyente");
								}
							} catch (Exception ex) {
								ex.printStackTrace();
								log.appendText("ERROR ["
										+ record.getTipo()
										+ "]"
										+ record.getUuid()
										+ ": "
										+ MonthNames.errorMessage(ex));
								continue;
							}
							final String xmlName = record.getUuid() + ".xml";
							// The XML is stored first to get the id that the income row then
							// references.
							final int xmlId = servicio.getSatService().guardarXml(xmlName, bs);
							dto.setXmlId(xmlId);
							try {
								servicio.getSatService().guardarIngreso(dto);
							} catch (Exception ex2) {
								ex2.printStackTrace();
								log.appendText("ERROR ["
										+ record.getTipo()
										+ "]"
										+ record.getUuid()
										+ ": "
										+ MonthNames.errorMessage(ex2));
								// If saving the income fails, the stored XML is deleted so it is
								// not left without its income; a failure of that deletion is only
								// printed.
								try {
									servicio.getSatService().eliminarXml(xmlId);
								} catch (Exception ex3) {
									ex3.printStackTrace();
								}
							}
						}
					}
				}
			}
			// ---------------------------------------------------------
			// Buscamos los CDFI's existentes para verificar si hubo cambios en
			// el status
			// ---------------------------------------------------------
			if (existentes.size() > 0) {
				log.appendText("Verificando si el status de los comprobantes existentes ha cambiado...");
				for (int i = 0; i < existentes.size(); i++) {
					final CfdiRecord record = (CfdiRecord) existentes.get(i);
					final CfdiStatusDto dto = (CfdiStatusDto) statusByUuid.get(record
							.getUuid());
					// Only a differing status triggers an update; a blank cancellation date from
					// the SAT leaves cancelado null.
					if (!dto.getStatus().equals(record.getStatus())) {
						Date cancelado = null;
						if (StringUtils.trimToNull(record.getFechaCancelacion()) != null) {
							cancelado = FormatUtils.parse(FormatUtils.TimestampSatFormat,
											record.getFechaCancelacion());
						}
						try {
							log.appendText("Nuevo status del CFDI "+ record.getUuid() + ": " + record.getStatus());
							servicio.getSatService().actualizarStatus(dto.getId(), record.getStatus(), cancelado);
						} catch (Exception ex4) {
							log.appendText("[" + record.getTipo() + "]"
									+ record.getUuid() + ": "
									+ MonthNames.errorMessage(ex4));
						}
					}
				}
			}
		} catch (Exception ex5) {
			ex5.printStackTrace();
			log.appendText("------------------------------------------------------------------------");
			log.appendText("ERROR GENERAL: " + MonthNames.errorMessage(ex5));
			// Any error outside the per-record handlers aborts the rest of the sync; finally still
			// closes the connection and clears the log.
			return;
		} finally {
			if (conexion != null) {
				log.appendText("Desconectando del SAT ...");
				conexion.close();
			}
			log.appendText("TERMINADO");
			log.clearArea();
		}
	}

}
