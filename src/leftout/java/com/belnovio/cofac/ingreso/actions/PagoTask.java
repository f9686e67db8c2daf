/*
 * Background job that records a payroll payment for each ingreso while a progress dialog counts
 * through them. For each one it sums the percepciones and deducciones lists stored under its id
 * into buckets chosen by SAT key. It writes the buckets as JSON into a PagoRealizadoDto, saves the
 * pago linked to that single ingreso and marks the DTO as paid. A finally block closes the dialog
 * and queues PagoFinishedTask on the UI thread, so both happen even when a save throws.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.payroll.catalog.ConceptoDeduccion;
import com.belnovio.payroll.catalog.PayrollConcepts;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.dto.empresa.nominas.DeduccionDto;
import com.belnovio.cofac.dto.empresa.nominas.PercepcionDto;
import com.belnovio.cofac.gui.ingreso.progress.ProgressDialog;
import com.belnovio.cofac.accounting2.AnioConfig;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.common.util.NumericUtils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class PagoTask implements Runnable {

	final ProgressDialog progress;
	final List ingresos;
	/**
	 * Despite their names, these maps hold per-ingreso lists of PercepcionDto and DeduccionDto,
	 * keyed by ingreso id as Integer.
	 */
	final Map impuestosTrasladados;
	final Map impuestosRetenidos;
	final BigDecimal porcentajeExento;
	final String aplicaPara;
	final String deducible;
	final String formaPago;
	final int cuentaEmisorId;
	final IngresoFacturasPanel controller;

			PagoTask(IngresoFacturasPanel controller, ProgressDialog progress, List ingresos, Map impuestosTrasladados, Map impuestosRetenidos,
					BigDecimal porcentajeExento, String aplicaPara, String deducible, String formaPago, int cuentaEmisorId) { 
				
				this.controller = controller;
				this.progress = progress;
				this.ingresos = ingresos;
				this.impuestosTrasladados = impuestosTrasladados;
				this.impuestosRetenidos = impuestosRetenidos;
				this.porcentajeExento = porcentajeExento;
				this.aplicaPara = aplicaPara;
				this.deducible = deducible;
				this.formaPago = formaPago;
				this.cuentaEmisorId = cuentaEmisorId;
			}

			@Override
			public void run() {

				try {
					// Half-second pause before the dialog turns determinate; an interrupt is
					// printed and ignored.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				progress.setIndeterminate(false);
				progress.setMaximum(ingresos.size());
				progress.setMessage("Cargando CFDI's 0/" + ingresos.size());

				try {
					for (int i = 0; i < ingresos.size(); i++) {
						progress.setMessage("Cargando CFDI " + (i + 1) + "/" + ingresos.size());
						progress.setProgress(i + 1);

						IngresoDto ingreso = (IngresoDto) ingresos.get(i);

						List percepciones = (List) impuestosTrasladados.get(ingreso.getId());
						List deducciones = (List) impuestosRetenidos.get(ingreso.getId());

						// Every bucket restarts at zero for each ingreso, so amounts never carry
						// over between payments.
						BigDecimal subEmpl = NumericUtils.ZERO;
						BigDecimal ptu = NumericUtils.ZERO;
						BigDecimal gravado = NumericUtils.ZERO;
						BigDecimal exento = NumericUtils.ZERO;
						BigDecimal isrRetenido = NumericUtils.ZERO;
						BigDecimal isrReintegrado = NumericUtils.ZERO;
						BigDecimal imss = NumericUtils.ZERO;
						BigDecimal infonavit = NumericUtils.ZERO;
						BigDecimal fonacot = NumericUtils.ZERO;

						for (Iterator it = percepciones.iterator(); it.hasNext();) {
							PercepcionDto p = (PercepcionDto) it.next();
							// Subsidy and other-annual-bonus keys put both their gravado and
							// exento amounts into subEmpl; unlisted keys split them, e.g. gravado
							// 1000 and exento 200 add 1000 to gravado and 200 to exento.
							if (PayrollConcepts.employmentSubsidy.getName().equals(p.getSatClave())
									|| PayrollConcepts.otherAnnualBonus.getName().equals(p.getSatClave())) {
								subEmpl = NumericUtils.bgAdd(subEmpl, p.getImporteGravado(), p.getImporteExento());
							} else if (PayrollConcepts.profitSharing.getName().equals(p.getSatClave())) {
								ptu = NumericUtils.bgAdd(ptu, p.getImporteGravado(), p.getImporteExento());
							} else if (PayrollConcepts.otherSalaryPayment.getName().equals(p.getSatClave())
									|| PayrollConcepts.otherSavingsFund.getName().equals(p.getSatClave())) {
								isrReintegrado = NumericUtils.bgAdd(isrReintegrado, p.getImporteGravado(), p.getImporteExento());
							} else {
								gravado = NumericUtils.bgAdd(gravado, p.getImporteGravado());
								exento = NumericUtils.bgAdd(exento, p.getImporteExento());
							}
						}

						for (Iterator it = deducciones.iterator(); it.hasNext();) {
							DeduccionDto d = (DeduccionDto) it.next();
							// Deducciones are routed by the first matching key; a key matching
							// none of the branches, including the AnioConfig gravado and exento
							// checks, adds to no bucket.
							if (ConceptoDeduccion.isrSueldos.getName().equals(d.getSatClave())
									|| ConceptoDeduccion.isrOtros.getName().equals(d.getSatClave())) {
								isrRetenido = NumericUtils.bgAdd(isrRetenido, d.getImporteGravado(), d.getImporteExento());
							} else if (ConceptoDeduccion.imss.getName().equals(d.getSatClave())) {
								imss = NumericUtils.bgAdd(imss, d.getImporteGravado(), d.getImporteExento());
							} else if (ConceptoDeduccion.infonavit.getName().equals(d.getSatClave())) {
								infonavit = NumericUtils.bgAdd(infonavit, d.getImporteGravado(), d.getImporteExento());
							} else if (ConceptoDeduccion.fonacot.getName().equals(d.getSatClave())) {
								fonacot = NumericUtils.bgAdd(fonacot, d.getImporteGravado(), d.getImporteExento());
							} else if (AnioConfig.isGravadoClave(d.getSatClave())) {
								// Gravado- and exento-flagged deducciones go through
								// CurrencyUtils.sumGravadoExento rather than bgAdd and feed the
								// same buckets the percepciones filled.
								gravado = CurrencyUtils.sumGravadoExento(gravado, d.getImporteGravado(),
										d.getImporteExento());
							} else if (AnioConfig.isExentoClave(d.getSatClave())) {
								exento = CurrencyUtils.sumGravadoExento(exento, d.getImporteGravado(),
										d.getImporteExento());
							}
						}

						JSONObject impuestos = new JSONObject();
						impuestos.put("gravado", gravado);
						// gravado_por_ded is fixed at ONE_HUNDRED, while exento_por_ded takes the
						// caller's porcentajeExento.
						impuestos.put("gravado_por_ded", NumericUtils.ONE_HUNDRED);
						impuestos.put("exento", exento);
						impuestos.put("exento_por_ded", porcentajeExento);
						impuestos.put("sub_empl", subEmpl);
						impuestos.put("ptu", ptu);
						impuestos.put("isr_ret", isrRetenido);
						impuestos.put("isr_rein", isrReintegrado);
						impuestos.put("imss", imss);
						impuestos.put("infonavit", infonavit);
						impuestos.put("fonacot", fonacot);

						PagoRealizadoDto pago = new PagoRealizadoDto();
						pago.setEgresoId(0);
						// The beneficiary is set only when the batch holds exactly one ingreso;
						// any larger batch records 0.
						pago.setBeneficiarioId(ingresos.size() == 1 ? ((IngresoDto) ingresos.get(0)).getPersonaId() : 0);
						pago.setConcepto("CFDI " + CurrencyUtils.formatFolio(ingreso));
						pago.setAplicaPara(aplicaPara);
						pago.setDeducible(deducible);
						// The payment date is the payroll payment date, not the issue date.
						pago.setFechaPago(ingreso.getNominaFechaPago());
						pago.setFormaPago(formaPago);
						// Currency is fixed to MXN with no exchange rate, so the MXN amount equals
						// the total.
						pago.setMoneda("MXN");
						pago.setTipoCambio(null);
						pago.setMonto(ingreso.getTotal());
						pago.setMontoMxn(ingreso.getTotal());
						pago.setImpuestosMxn(impuestos.toString());
						// The operation number is empty, and the receptor and recibido ids are 0
						// for these payments.
						pago.setNumeroOperacion("");
						pago.setCuentaEmisorId(cuentaEmisorId);
						pago.setCuentaReceptorId(0);
						pago.setRecibidoId(0);
						pago.setRecibidoXmlId(0);

						// Each pago is linked to exactly one ingreso id through the single-element
						// list.
						controller.getCfdiService().savePago(pago, Arrays.asList(Integer.valueOf(ingreso.getId())));
						// Status changes happen only after savePago returns; a throwing save stops
						// the loop, leaving earlier ingresos saved and marked and later ones
						// untouched.
						ingreso.setStatusBanco("Pagada");
						ingreso.setTipoDocumento("Pago");
					}
				} finally {
					progress.close();

					SwingInvoker.invokeLater(new PagoFinishedTask(this));
				}
			}
}
