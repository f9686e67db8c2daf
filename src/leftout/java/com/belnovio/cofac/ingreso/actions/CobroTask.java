/*
 * Background job that records a cobro for each ingreso in a list while a progress dialog counts
 * through them. Each IngresoDto becomes a CobroRealizadoDto built from its invoice fields, with a
 * per-invoice tax distribution attached as JSON. The cobro is saved through the controller's CFDI
 * service, and then the DTO is marked as collected. The finally block closes the dialog and queues
 * CobroFinishedTask on the UI thread, whether the loop completes or throws.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.gui.ingreso.progress.ProgressDialog;
import com.belnovio.cofac.accounting2.CfdiTaxUtils;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.common.util.NumericUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class CobroTask implements Runnable {

	final ProgressDialog progress;
	final List ingresos;
	final String aplicaPara;
	final String acumulable;
	final Map impuestosTrasladados;
	final Map impuestosRetenidos;
	final IngresoFacturasPanel controller;

	CobroTask(IngresoFacturasPanel controller, ProgressDialog progress, List ingresos, String aplicaPara, String acumulable,
			Map impuestosTrasladados, Map impuestosRetenidos) {

		this.controller = controller;
		this.progress = progress;
		this.ingresos = ingresos;
		this.aplicaPara = aplicaPara;
		this.acumulable = acumulable;
		this.impuestosTrasladados = impuestosTrasladados;
		this.impuestosRetenidos = impuestosRetenidos;
	}

			@Override
			public void run() {

				try {
					// Half-second pause before the dialog turns determinate; an interrupt is only
					// printed, and the work still runs.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				progress.setIndeterminate(false);
				progress.setMaximum(ingresos.size());
				progress.setMessage("Cargando CFDI's 0/" + ingresos.size());

				try {
					for (int i = 0; i < ingresos.size(); i++) {
						// Example: with 3 ingresos the dialog shows 1/3, 2/3, 3/3 and progress 1,
						// 2, 3 against a maximum of 3.
						progress.setMessage("Cargando CFDI " + (i + 1) + "/" + ingresos.size());
						progress.setProgress(i + 1);

						IngresoDto ingreso = (IngresoDto) ingresos.get(i);
						CobroRealizadoDto cobro = new CobroRealizadoDto();
						cobro.setIngresoId(ingreso.getId());
						cobro.setAplicaPara(aplicaPara);
						cobro.setAcumulable(acumulable);
						cobro.setClienteId(ingreso.getPersonaId());
						cobro.setClienteNombre(ingreso.getPersonaNombre());
						cobro.setClienteRfc(ingreso.getPersonaRfc());
						cobro.setConcepto("CFDI " + CurrencyUtils.formatFolio(ingreso));
						cobro.setFechaPago(ingreso.getFechaExpedicion());
						// Modalidad exactly "CFDI" takes the payment method; any other value,
						// including null, takes the forma de pago.
						cobro.setFormaPago("CFDI".equals(ingreso.getModalidad()) ? ingreso.getMetodoPago()
								: ingreso.getFormaPago());
						cobro.setMoneda(
								CurrencyUtils.normalizeMoneda(ingreso.getMoneda(), ingreso.getTipoCambio()));
						cobro.setTipoCambio(ingreso.getTipoCambio());
						cobro.setMonto(ingreso.getTotal());
						// MXN amounts copy the total; otherwise the total and the exchange rate go
						// through bgMuliply.
						cobro.setMontoMxn(CurrencyUtils.isMxn(cobro.getMoneda(), cobro.getTipoCambio())
								? ingreso.getTotal()
								: NumericUtils.bgMuliply(ingreso.getTotal(), ingreso.getTipoCambio()));

						List traslados = (List) impuestosTrasladados.get(ingreso.getId());
						List retenidos = (List) impuestosRetenidos.get(ingreso.getId());
						JSONObject impuestos = new JSONObject();
						CfdiTaxUtils.applyTaxDistribution(impuestos, ingreso.getSubtotal(), ingreso.getDescuento(),
								ingreso.getMoneda(), ingreso.getTipoCambio(), traslados, retenidos, cobro.getMonto());

						JSONObject root = new JSONObject();
						// Tax JSON is nested under the ingreso id as a string key, so ingreso 42
						// yields {"42": {...}}.
						root.put(Integer.toString(ingreso.getId()), impuestos);
						cobro.setImpuestosMxn(root.toString());

						controller.getCfdiService().saveCobro(cobro);
						// Status changes happen only after saveCobro returns; if a save throws,
						// the loop stops, earlier ingresos stay saved and marked, and later ones
						// are untouched.
						ingreso.setStatusBanco("Cobrada");
						ingreso.setTipoDocumento("Cobro");
					}
				} finally {
					progress.close();
					SwingInvoker.invokeLater(new CobroFinishedTask(this));
				}
			}
}
