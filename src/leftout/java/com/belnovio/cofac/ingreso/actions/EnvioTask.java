/*
 * Background job that stamps any unstamped ingreso and then emails each one, logging every step to
 * a text dialog. Stamping sessions for CFDI 3.3 and 4.0 and a SAT portal connection are opened
 * lazily on first need and shared across the whole list. The outer finally closes whichever of
 * them were opened and writes a summary. Each comprobante runs in its own try, so one failure is
 * counted and logged without stopping the rest.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.aux.error.SatGeneralError;
import com.belnovio.aux.cancel.CfdiRecord;
import com.belnovio.aux.cancel.SatPasswordConnection;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.dialogs2.CalculoTask;
import com.belnovio.cofac.accounting2.CfdiSatHelper;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.common.querier.FilterFactory;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

class EnvioTask implements Runnable {

	final List comprobantes;
	final TextDialog log;
	final Map categoriaTipos;
	final int emisorId;
	final IngresoFacturasPanel controller;

	EnvioTask(IngresoFacturasPanel controller, List comprobantes, TextDialog log, Map categoriaTipos, int emisorId) {
		this.controller = controller;
		this.comprobantes = comprobantes;
		this.log = log;
		this.categoriaTipos = categoriaTipos;
		this.emisorId = emisorId;
	}

			@Override
			public void run() {

				try {
					// Half-second pause before logging begins; an interrupt is printed and
					// ignored.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				int enviadas = 0;
				int erroneas = 0;

				String sessionV3 = null;
				String sessionV4 = null;
				SatPasswordConnection satConnection = null;
				try {
					for (Iterator it = comprobantes.iterator(); it.hasNext();) {
						IngresoDto ingreso = (IngresoDto) it.next();

						try {
							log.appendText("Enviando comprobante "
									+ StringUtils.trimToEmpty(ingreso.getSerie())
									+ StringUtils.trimToEmpty(ingreso.getFolio())
									+ " a " + ingreso.getPersonaNombre()
							);

							// An xmlId of 0 marks an unstamped comprobante; stamped ones skip
							// straight to sending.
							if (ingreso.getXmlId() == 0) {
								log.appendText("Timbrando comprobante para: " + ingreso.getPersonaNombre() + "...");

								// Category type 1 needs a stamping session; for other types
								// sessionId stays null when passed to stampIngreso.
								int tipo = ((Integer) categoriaTipos.get(ingreso.getCategoria())).intValue();
								String sessionId = null;
								if (tipo == 1) {
									// Any modalidad other than exactly "CFDI 3.3" uses the 4.0
									// session.
									if ("CFDI 3.3".equals(ingreso.getModalidad())) {
										if (sessionV3 == null) {
											log.appendText("Conectando v3.3...");
											sessionV3 = CfdiSatHelper.resolveSessionId(controller.getCfdiService(), log, "CFDI 3.3");
										}

										sessionId = sessionV3;
									} else {
										if (sessionV4 == null) {
											log.appendText("Conectando v4.0...");
											sessionV4 = CfdiSatHelper.resolveSessionId(controller.getCfdiService(), log, "CFDI 4.0");
										}
										
										sessionId = sessionV4;
									}
								}

								log.appendText("Folio: " + CurrencyUtils.formatFolio(ingreso));

								Object[] os = null;
								try {
									// On SatGeneralError the catch treats the comprobante as
									// already stamped, as its log message says, and tries to
									// recover its XML.
									os = controller.getCfdiService().stampIngreso(ingreso.getId(), sessionId);
								} catch (SatGeneralError ex) {
									log.appendText("El comprobante ya fué timbrado, buscando para su descarga...");
									
									// The portal connection is created and logged in once; its 4.0
									// flag comes from the comprobante that first needed it and is
									// reused for later ones.
									if (satConnection == null) {
										String rfcParam = StringUtils.trimToNull(
												controller.getPersonaService().getParam("__004__"));
										satConnection = CfdiSatHelper.createConnection(
												controller.getPersonaService(),
												log, rfcParam,
												"CFDI 4.0".equals(ingreso.getModalidad()));
										satConnection.login();
									}

									// Lookup is by receiver RFC, issue date and total.
									CfdiRecord record = satConnection.findCfdi(
											ingreso.getPersonaRfc(),
											ingreso.getFechaExpedicion(),
											ingreso.getTotal());
									if (record != null) {
										// A UUID already known to the persona service aborts this
										// comprobante instead of importing a second copy.
										if (controller.getPersonaService().existsUuid(record.getUuid())) {
											throw new RuntimeException("El CFDI con UUID " + record.getUuid() + " fue agregado de manera independiente, por favor elimine este CFDI");
										}

										log.appendText("Comprobante encontrado, descargando e importando...");

										byte[] bs = satConnection.downloadXml(record);
										os = controller.getCfdiService().stampFromXml(ingreso.getId(), bs);
									} else {
										log.appendText("No se encontró el comprobante en la página del SAT, seleccionolo manualmente");

										CalculoTask calculo = new CalculoTask(controller.getWindow());
										// invokeAndWait blocks this worker until the file
										// selection runs on the event thread; a cancelled
										// selection leaves os null.
										SwingUtilities.invokeAndWait(new DistribucionController(this, calculo));

										if (!calculo.isCancelled()) {
											byte[] bs = FileUtils.readFileToByteArray(calculo.getSelectedFile());
											os = controller.getCfdiService().stampFromXml(ingreso.getId(), bs);
										}
									}
								}

								// A missing result fails only this comprobante, as an error; the
								// loop moves on to the next one.
								if (os == null) {
									log.appendText("El comprobante existe timbrado en el SAT, pero se debe asignar manualmente");
									throw new RuntimeException("El comprobante existe timbrado en el SAT, pero se debe asignar manualmente");
								}

								// Result array layout used here: index 0 xml id, 1 UUID, 4 bank
								// status, 5 document type; indexes 2 and 3 are not read.
								int xmlId = ((Number) os[0]).intValue();
								String uuid = os[1].toString();
								String statusBanco = (String) os[4];
								String tipoDocumento = (String) os[5];

								ingreso.setStatus("Vigente");
								ingreso.setXmlId(xmlId);
								ingreso.setUuid(uuid);
								ingreso.setStatusBanco(statusBanco);
								ingreso.setTipoDocumento(tipoDocumento);

								log.appendText("Comprobante timbrado satisfactoriamente con el UUID: " + uuid);
							}

							String correo = null;
							// Email fallback order: the comprobante's own domicilio when
							// domicilioId > 0, then the client's sales email, then, for Nómina
							// only, the persona's default domicilio. Blank values are trimmed to
							// null so they fall through to the next source.
							if (ingreso.getDomicilioId() > 0) {
								correo = StringUtils.trimToNull(controller.getPersonaService().findDomicilio(FilterFactory.toList(
										FilterFactory.eq("e.id", Integer.valueOf(ingreso.getDomicilioId())))).getCorreoElectronico());
							}

							if (correo == null) {
								correo = StringUtils.trimToNull(
										controller.getPersonaService().findCliente(FilterBuilder.filterById(ingreso.getPersonaId()))
												.getClienteCorreoVentas());
							}

							if (correo == null && "Nómina".equals(ingreso.getCategoria())) {
								correo = StringUtils.trimToNull(
										controller.getPersonaService().findDomicilio(Arrays.asList(
												FilterFactory.eq("e.persona_id", Integer.valueOf(ingreso.getPersonaId())),
												FilterFactory.eq("e.predeterminado", Boolean.TRUE)))
												.getCorreoElectronico());
							}

							// With no address after all fallbacks, this comprobante fails before
							// anything is sent.
							if (correo == null) {
								throw new RuntimeException("El cliente no tiene asignado correo en el domicilio ni predeterminado");
							}

							log.appendText("Enviando el comprobante a la dirección: " + correo);
							controller.getCfdiService().sendCfdi(emisorId, ingreso.getId(), correo, null, null);

							// Enviado keeps the first address used; a resend to a new address does
							// not overwrite it.
							if (ingreso.getEnviado() == null) {
								log.appendText("Actualizando dirección de envio en el comprobante...");
								ingreso.setEnviado(correo);
							}
							enviadas++;
						} catch (Exception e) {
							log.appendText("ERROR. " + MonthNames.formatError(e));
							erroneas++;
						} finally {
							// Runs for success and failure alike, separating each comprobante's
							// block in the log.
							log.appendText("TERMINADO");
							log.appendText(
									"-------------------------------------------------------------------------------");
						}
					}
				} finally {
					// Each disconnect has its own try and its errors are discarded, so a failed
					// close skips neither the remaining closes nor the summary.
					if (sessionV3 != null) {
						try {
							log.appendText("Deconectando v3.3...");
							controller.getCfdiService().disconnect(sessionV3);
						} catch (Exception e) {
						}
					}
					
					if (sessionV4 != null) {
						try {
							log.appendText("Deconectando v4.0...");
							controller.getCfdiService().disconnect(sessionV4);
						} catch (Exception e) {
						}
					}

					if (satConnection != null) {
						try {
							satConnection.logout();
						} catch (Exception e) {
						}
					}

					// Reports the list size, not the number processed. If the loop stops early, sent
					// plus failed can be smaller than this.
					log.appendText("Total de comprobantes enviados: " + comprobantes.size());
					// Each comprobante that entered the inner try added one to either enviadas or
					// erroneas.
					log.appendText("Exitosamente: " + enviadas);
					log.appendText("Erróneas: " + erroneas);

					log.clearArea();
				}
			}
}
