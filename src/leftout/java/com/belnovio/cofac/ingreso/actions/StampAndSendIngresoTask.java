/*
 * Background job that stamps one income CFDI when it has no XML yet and then emails it, logging
 * each step. When the series map gives the record's category the value 1, a SAT session for its
 * modality is opened and passed to timbrar. If timbrar throws SatGeneralError, the CFDI is treated
 * as already stamped: it is found on the SAT site or picked by the user, then imported. The stamp
 * results are copied into the record before sending. Finally disconnects any sessions and the
 * connection, swallowing their errors, and clears the log.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.aux.error.SatGeneralError;
import com.belnovio.aux.cancel.CfdiRecord;
import com.belnovio.aux.cancel.SatPasswordConnection;
import com.belnovio.cofac.AppHelpers.CfdiSatHelper;
import com.belnovio.cofac.AppHelpers.CurrencyUtils;
import com.belnovio.cofac.AppHelpers.MonthNames;
import com.belnovio.cofac.AppHelpers.SwingInvoker;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.dialogs2.CalculoTask;
import com.belnovio.cofac.dto.empresa.IngresoDto;

import java.util.Map;

import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Useful task to stamp and send issued CFDIs.
 * 
 */
class StampAndSendIngresoTask implements Runnable {

	final IngresoFacturasPanel servicio;
	final TextDialog log;
	final IngresoDto ingreso;
	/**
	 * Maps a category to an Integer; 1 means timbrar gets a session and any other value leaves it
	 * null. A category missing from the map makes the unboxing throw, which the outer catch logs
	 * as an error.
	 */
	final Map seriesMap;
	final String email;
	final int tipoEnvio;
	final String asunto;
	final String mensaje;

	StampAndSendIngresoTask(final IngresoFacturasPanel servicio,
			final TextDialog log, final IngresoDto ingreso, final Map seriesMap,
			final String email, final int tipoEnvio, final String asunto,
			final String mensaje) {
		this.servicio = servicio;
		this.log = log;
		this.ingreso = ingreso;
		this.seriesMap = seriesMap;
		this.email = email;
		this.tipoEnvio = tipoEnvio;
		this.asunto = asunto;
		this.mensaje = mensaje;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(500);
		} catch (InterruptedException ex1) {
			ex1.printStackTrace();
		}
		String sesionV33 = null;
		String sesionV40 = null;
		SatPasswordConnection conexion = null;
		try {
			log.appendText("Enviando comprobante "
					+ StringUtils.trimToEmpty(ingreso.getSerie())
					+ StringUtils.trimToEmpty(ingreso.getFolio()) + " a "
					+ ingreso.getPersonaNombre());
			// An XML id of 0 means not yet stamped; records that already have XML go straight to
			// sending.
			if (ingreso.getXmlId() == 0) {
				log.appendText("Timbrando comprobante para: " + ingreso.getPersonaNombre() + "...");
				final int intValue = (Integer) seriesMap.get(ingreso
						.getCategoria());
				String sesion = null;
				if (intValue == 1) {
					if ("CFDI 3.3".equals(ingreso.getModalidad())) {
						if (sesionV33 == null) {
							log.appendText("Conectando v3.3...");
							sesionV33 = CfdiSatHelper.resolveSessionId(servicio.getSatService(), log,"CFDI 3.3");
						}
						sesion = sesionV33;
					} else {
						if (sesionV40 == null) {
							log.appendText("Conectando v4.0...");
							sesionV40 = CfdiSatHelper.resolveSessionId(servicio.getSatService(), log,"CFDI 4.0");
						}
						sesion = sesionV40;
					}
				}
				log.appendText("Folio: " + CurrencyUtils.formatFolio(ingreso));
				Object[] os = null;
				try {
					os = servicio.getSatService().timbrar(ingreso.getId(), sesion);
				} catch (final SatGeneralError ex) {
					log.appendText("El comprobante ya fué timbrado, buscando para su descarga...");
					// The connection is opened only on this path, using the RFC stored under the
					// __004__ parameter and the record's modality to choose 4.0 or 3.3.
					if (conexion == null) {
						final String rfc = StringUtils.trimToNull(servicio
								.getIngresoService().getParametro("__004__"));
						final boolean v40 = "CFDI 4.0".equals(ingreso
								.getModalidad());
						conexion = CfdiSatHelper.createConnection(servicio.getIngresoService(), log, rfc, v40);
						conexion.login();
					}
					final CfdiRecord record = conexion.findCfdi(ingreso
							.getPersonaRfc(), ingreso.getFechaExpedicion(),
							ingreso.getTotal());
					if (record != null) {
						// A UUID already present as an independently added CFDI stops the task
						// with an error asking the user to remove that CFDI.
						if (servicio.getIngresoService().existsIndependent(record.getUuid())) {
							throw new RuntimeException(
									"El CFDI con UUID "
											+ record.getUuid()
											+ " fue agregado de manera independiente, por favor elimine este CFDI");
						}
						log.appendText("Comprobante encontrado, descargando e importando...");
						final byte[] bs = conexion.downloadXml(record);
						os = servicio.getSatService().importarXml(ingreso.getId(), bs);
					} else {
						log.appendText("No se encontró el comprobante en la página del SAT, seleccionolo manualmente");
						final CalculoTask calculo = new CalculoTask(servicio.getPanelContext());
						// invokeAndWait blocks this worker until CloseSessionTask finishes on the
						// Swing thread, so the CalculoTask's cancel flag and selected file are
						// read only afterwards.
						SwingUtilities.invokeAndWait(new CloseSessionTask(this,calculo));
						if (!calculo.isCancelado()) {
							final byte[] bs = FileUtils.readFileToByteArray(calculo.getSelectedFile());
							os = servicio.getSatService().importarXml(ingreso.getId(), bs);
						}
					}
				}
				// The result array stays null when the user cancels the file choice; the task then
				// stops without sending, and finally still cleans up.
				if (os == null) {
					log.appendText("El comprobante existe timbrado en el SAT, pero se debe asignar manualmente");
					return;
				}
				// Result slots used: 0 is the XML id, 1 the UUID, 4 the bank status and 5 the
				// document type; they update the in-memory record.
				final int xmlId = ((Number) os[0]).intValue();
				final String uuid = os[1].toString();
				final String statusBanco = (String) os[4];
				final String tipoDocumento = (String) os[5];
				ingreso.setStatus("Vigente");
				ingreso.setXmlId(xmlId);
				ingreso.setUuid(uuid);
				ingreso.setStatusBanco(statusBanco);
				ingreso.setTipoDocumento(tipoDocumento);
				log.appendText("Comprobante timbrado satisfactoriamente con el UUID: " + uuid);
			}
			log.appendText("Enviando el comprobante a la dirección: " + email);
			servicio.getSatService().enviarCorreo(tipoEnvio, ingreso.getId(),
					email, asunto, mensaje);
			// Only the first recipient is recorded in enviado; later sends keep the earlier
			// address.
			if (ingreso.getEnviado() == null) {
				ingreso.setEnviado(email);
			}
			log.appendText("OK. Comprobante enviado.");
		} catch (final Exception exception) {
			log.appendText("ERROR. " + MonthNames.errorMessage(exception));
			return;
		} finally {
			if (sesionV33 != null) {
				try {
					log.appendText("Deconectando v3.3...");
					servicio.getSatService().desconectar(sesionV33);
				} catch (Exception ex) {
				}
			}
			if (sesionV40 != null) {
				try {
					log.appendText("Deconectando v4.0...");
					servicio.getSatService().desconectar(sesionV40);
				} catch (Exception ex) {
				}
			}
			if (conexion != null) {
				try {
					conexion.close();
				} catch (Exception ex) {
				}
			}
			log.appendText("TERMINADO");
			log.appendText("-------------------------------------------------------------------------------");
			log.clearArea();
		}
	}
}
