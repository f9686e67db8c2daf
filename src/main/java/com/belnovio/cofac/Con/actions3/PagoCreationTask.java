/*
 * Runs in the background and records one PagoRealizadoDto per egreso, filled from the egreso's
 * beneficiary, date, payment method, currency and amounts. It saves each payment through the
 * record service one at a time. The maps keyed by egreso id supply transferred and withheld taxes
 * to TaxUtils, which writes the tax JSON stored on the payment. After each save the in-memory
 * egreso is marked as paid. The finally block hides the progress dialog and queues RepaintTask3 so
 * the table shows the new state.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.NumericUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class PagoCreationTask implements Runnable {
	final ProgressDialog progress;
	final List egresos;
	final String aplicaPara;
	final String deducible;
	final Map trasladosByEgreso;
	final Map retencionesByEgreso;
	final ComprobantesRecibidosPanel owner;

	PagoCreationTask(ComprobantesRecibidosPanel owner, ProgressDialog progress, List egresos, String aplicaPara,
			String deducible, Map trasladosByEgreso, Map retencionesByEgreso) {
		this.owner = owner;
		this.progress = progress;
		this.egresos = egresos;
		this.aplicaPara = aplicaPara;
		this.deducible = deducible;
		this.trasladosByEgreso = trasladosByEgreso;
		this.retencionesByEgreso = retencionesByEgreso;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(500);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		progress.setProgressIndeterminate(false);
		progress.setProgressMaximum(egresos.size());
		progress.setSubtitle("Cargando CFDI's 0/" + egresos.size());
		int idx = 0;
		PagoRealizadoDto pago = null;
		try {
			for (; idx < egresos.size(); ++idx) {
				progress.setSubtitle("Cargando CFDI " + (idx + 1) + "/" + egresos.size());
				progress.setProgressValue(idx + 1);
				EgresoDto egreso = (EgresoDto) egresos.get(idx);
				pago = new PagoRealizadoDto();
				pago.setEgresoId(egreso.getId());
				pago.setAplicaPara(aplicaPara);
				pago.setDeducible(deducible);
				pago.setBeneficiarioId(egreso.getPersonaId());
				pago.setBeneficiarioNombre(egreso.getPersonaNombre());
				pago.setBeneficiarioRfc(egreso.getPersonaRfc());
				pago.setConcepto("CFDI " + CfdiReportUtils.egresoLabel(egreso));
				pago.setFechaPago(egreso.getFechaExpedicion());
				// The CFDI modality takes its payment form from metodoPago; every other modality
				// uses formaPago.
				pago.setFormaPago("CFDI".equals(egreso.getModalidad()) ? egreso.getMetodoPago() : egreso.getFormaPago());
				pago.setMoneda(CfdiReportUtils.currencyOrMxn(egreso.getMoneda(), egreso.getTipoCambio()));
				pago.setTipoCambio(egreso.getTipoCambio());
				pago.setMonto(egreso.getTotal());
				// Amounts that CfdiReportUtils treats as pesos copy the total. Otherwise the MXN
				// amount is NumericUtils.bgMuliply of the total and tipoCambio.
				pago.setMontoMxn(
						CfdiReportUtils.isPesoAmount(pago.getMoneda(), pago.getTipoCambio()) ? egreso.getTotal()
								: NumericUtils.bgMuliply(egreso.getTotal(), egreso.getTipoCambio()));
				// An egreso id missing from either map yields null here, and that null is passed
				// on to TaxUtils.
				List traslados = (List) trasladosByEgreso.get(egreso.getId());
				List retenciones = (List) retencionesByEgreso.get(egreso.getId());
				// The decimals value comes from the owner for the egreso's place of issue and is
				// passed to TaxUtils together with the rounding flag.
				int decimales = owner.getEstimuloLugarExpedicion(egreso.getLugarExpedicion());
				JSONObject impuestos2 = new JSONObject();
				TaxUtils.fillTaxesJson(impuestos2, egreso.getSubtotal(), egreso.getDescuento(),
						egreso.getMoneda(), egreso.getTipoCambio(), traslados, retenciones, pago.getMonto(),
						decimales, owner.isRedondearImportes());
				JSONObject impuestos = new JSONObject();
				// The tax JSON is nested under the egreso id as a string key, so egreso 42
				// produces {"42": {...}}.
				impuestos.put(Integer.toString(egreso.getId()), impuestos2);
				pago.setImpuestosMxn(impuestos.toString());
				// Each payment is saved on its own as a one-element list. An exception partway
				// through keeps the earlier payments, skips the rest, and still reaches the
				// finally block.
				owner.getRecordService().listPagoIds(CollectionUtils.toList(new PagoRealizadoDto[]{pago}));
				// Only the in-memory DTO changes here; the repaint queued in finally makes the
				// table show it.
				egreso.setStatusBanco("Pagada");
				egreso.setTipoDocumento("Pago");
			}
		} finally {
			progress.hideProgress();
			SwingInvoker.invokeLater(new RepaintTask3(this));
		}
	}
}
