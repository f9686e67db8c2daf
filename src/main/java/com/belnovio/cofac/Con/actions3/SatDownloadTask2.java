/*
 * Background job that downloads the company's issued withholding documents from the SAT service
 * and records the ones not yet stored. It first loads the locally known UUIDs, using the same date
 * range or UUID list the dialog supplies. It then checks the license, connects, searches remotely
 * with the matching criterion, and splits the results into new and existing. Each new document is
 * downloaded, validated, stored and recorded. Every step is reported to the text dialog, whose
 * close control is enabled at the end.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.aux.auX.AuX.records.InvoiceSummary;
import com.belnovio.aux.auX.AuX.records.SatClient;
import com.belnovio.aux.base.InvoiceNode;
import com.belnovio.aux.aux.countries.IncomeKindCatalog;
import com.belnovio.certs.CfdiXml;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.dialogs.DownloadTypeDialog;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.SatInvoiceSupport;
import com.belnovio.cofac.dto.empresa.support.CfdiStatusDto;
import com.belnovio.cofac.dto.empresa.support.FacturacionRetencionPagoEmitidoDto;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class SatDownloadTask2 implements Runnable {
	final RetencionPagoEmitidasPanel owner;
	final DownloadTypeDialog query;
	final TextAreaDialog log;
	final String rfc;

	SatDownloadTask2(RetencionPagoEmitidasPanel panel, DownloadTypeDialog dialog, TextAreaDialog textArea, String rfc) {
		owner=panel;
		query=dialog;
		log=textArea;
		this.rfc=rfc;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(500);
		} catch (final InterruptedException e) {
			e.printStackTrace();
		}
		final ObjectMapper mapper=owner.getObjectMapper();
		// Maps each UUID to its local status row; only the keys are read later, to tell new
		// documents from existing ones.
		final Map<String, Object> lookup=new HashMap<>();
		Object    values            =null;
		SatClient client            =null;
		LocalDateTime startDate         =null;
		LocalDateTime endDate           =null;
		String    sender            =null;
		// Default complement type for the remote date search; in UUID mode it is never used.
		String    voucherKey        =IncomeKindCatalog.all.getName();
		List<String>  uuids             =null;
		List      result            =null;
		Iterator  iterator          =null;

		if(query.isDateFilter()) {
			startDate = query.getFromDateTime();
			endDate   = query.getToDateTime();
			sender=query.getRfcReceptor();
			voucherKey=query.getComplementType();
			// The local lookup uses only the date range; the receiver RFC and complement type
			// apply only to the remote search further down.
			result=owner.getQueryService().findEstatusCfdiPorFechaHora(startDate, endDate);
		}
		else {
			//Query by a list of UUIDs
			uuids=query.getUuids();
			result=owner.getQueryService().findEstatusCfdiRetencionPorClaves(uuids);
		}

		log.onMessage("Se encuentran "+result.size()+" comprobantes actualmente en sistema con el criterio de búsqueda indicado");
		iterator=result.iterator();
		while(iterator.hasNext()) {
			final CfdiStatusDto first=(CfdiStatusDto)iterator.next();

			lookup.put(first.getUuid(), first);
		}

		try {
			// The license check sits inside the try, so an invalid license is logged as a general
			// error and the finally block still enables closing.
			owner.getAppService().checkLicenseValid();

			//Conectar
			log.onMessage("Conectando con el sitio del SAT v4.0...");
			client=SatInvoiceSupport.openRetentionDownloadConnection(owner.getQueryService(), log, rfc);

			log.onMessage("Realizando consulta de retenciones emitidas ...");
			client.selectEmisor();
			result=null;
			iterator=null;
			// A non-null startDate stands for date-range mode, mirroring the query.isDateFilter()
			// branch above.
			if(startDate!=null) {
				result=client.buscarRetencionesEmisorFiltrado(startDate, endDate, sender, voucherKey);
			}
			else {
				result=client.buscarRetencionesEmisorPorUuid(uuids);
			}
			// The total is taken before the loop below empties result through remove(0). For
			// example, 10 remote results with 3 UUIDs found in lookup log "10 CFDI's, 7 nuevos y 3
			// existentes".
			final int totalCfdi=result.size();

			List<InvoiceSummary> nuevos   =new ArrayList<>();
			List<InvoiceSummary> existentes=new ArrayList<>();
			while(result.size()>0) {
				final InvoiceSummary first=(InvoiceSummary)result.remove(0);

				if(lookup.containsKey(first.getUuid())) {
					//Are existing
					existentes.add(first);
				}
				else {
					//Are new
					nuevos.add(first);
				}
			}
			log.onMessage("Se encontraron "+totalCfdi+" CFDI's, "+nuevos.size()+" nuevos y "+existentes.size()+" existentes");
			if(nuevos.size()>0) {
				log.onMessage("Descargando Comprobantes nuevos ...");
				final String  total   =" de "+Integer.toString(nuevos.size());

				for(int i=0; i<nuevos.size(); i++) {
					log.onMessage(Integer.toString(i+1)+total);
					InvoiceSummary comprobante=nuevos.get(i);
					// Such entries are skipped before any download is attempted.
					if(comprobante.getDownloadParams()==null) {
						//Missing xml means canceled with no xml available
						log.onMessage("IGNORADO por que la Retención está cancelada y el XML no está disponible");
						continue;
					}
					byte[] xml = client.descargarBytesXml(comprobante);
					// The cancellation note is checked only after the bytes are downloaded; such
					// an entry is logged as an error and not stored.
					if(comprobante.getCancellationNote()!=null) {
						log.onMessage("ERROR ["+comprobante.getIssueDate()+"]"+comprobante.getUuid()+": "+comprobante.getCancellationNote());
						continue;
					}
					FacturacionRetencionPagoEmitidoDto pojo=null;
					try {
						final InvoiceNode comprobanteFiscal=CfdiXml.readRetenciones(xml);
						pojo=SatInvoiceSupport.toEmittedRetentionDto(comprobanteFiscal, mapper);
						SatInvoiceSupport.applyEmittedRetentionCancellation(pojo, comprobante, owner.getObjectMapper());

						// The issuer check runs after conversion, so a mismatch is logged like a
						// parse error and nothing is stored for that entry.
						if(!rfc.equals(comprobanteFiscal.getEmisor().getRfc())) {
							throw new RuntimeException("El RFC ["+comprobanteFiscal.getEmisor().getRfc()+"] del emisor es diferente al RFC ["+rfc+"] del contribuyente");
						}
					}
					catch(final Exception e) {
						e.printStackTrace();
						log.onMessage("ERROR ["+comprobante.getIssueDate()+"]"+comprobante.getUuid()+": "+CatalogConstants.describe(e));
						continue;
					}
					//Cargar como un archivo anexo los datos
					final int xmlBlobId=owner.getRecordService().saveArchivoConfiguracion(comprobante.getUuid()+".xml", xml);
					pojo.setXmlId(xmlBlobId);

					try {
						owner.getRecordService().timbrarRetencionEmitida(pojo);
					}
					catch(final Exception e) {
						e.printStackTrace();
						log.onMessage("ERROR ["+comprobante.getIssueDate()+"]"+comprobante.getUuid()+": "+CatalogConstants.describe(e));
						try {
							// When recording fails, the stored blob id is passed to
							// cancelCotizacionLegacy; a failure there is only printed.
							owner.getRecordService().cancelCotizacionLegacy(xmlBlobId);
						} catch (final Exception e1) {
							e1.printStackTrace();
						}
					}
				}
			}
			// Existing entries get only this message; their status is not compared or updated in
			// this method.
			if(existentes.size()>0) {
				log.onMessage("Verificando si el status de los comprobantes existentes ha cambiado...");
			}
		}
		catch(final Exception e) {
			e.printStackTrace();
			log.onMessage("------------------------------------------------------------------------");
			log.onMessage("ERROR GENERAL: "+CatalogConstants.describe(e));
		}
		finally {
			// client stays null if the license check or connection failed, so "Desconectando" is
			// logged only for an opened client; TERMINADO and enableClose run on every path.
			if(client!=null) {
				log.onMessage("Desconectando del SAT ...");
				client.close();
			}
			log.onMessage("TERMINADO");
			log.enableClose();
		}
	}
}
