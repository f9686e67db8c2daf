/*
 * Registers a collection (CobroRealizadoDto) for each given issued income record while driving a
 * progress dialog. Each record's client, label, issue date, payment form, currency and totals are
 * copied into a new payment. Its taxes are computed into JSON from two per-record lists, which are
 * looked up by record id in the two maps. The payment is then handed to the panel's service, and
 * the in-memory record is marked as collected. The finally block hides the progress bar and
 * schedules a repaint on the Swing thread, even when a record throws and the loop stops early.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.cofac.util2.TaxUtils;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.NumericUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class CobrarTask implements Runnable {

    CobrarTask(IngresosEmitidosPanel owner, ProgressDialog view, List ingresos1, String aplicaPara, String acumulable, Map cuentasMxn, Map cuentasOrigen) {
        this.owner = owner;
        this.view = view;
        this.ingresos = ingresos1;
        this.aplicaPara = aplicaPara;
        this.acumulable = acumulable;
        this.cuentasMxn = cuentasMxn;
        this.cuentasOrigen = cuentasOrigen;
    }

    final IngresosEmitidosPanel owner;
    final ProgressDialog view;
    final List ingresos;
    final String aplicaPara;
    final String acumulable;
    final Map cuentasMxn;
    final Map cuentasOrigen;

    @Override
    public void run() {
        try {
            // This short pause comes before the dialog is updated. An interrupt is only printed,
            // and the run goes on.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The bar becomes determinate and is sized to the record count. Progress is shown 1-based:
        // while the third of ten records is handled, the bar value is 3 and the subtitle reads
        // 3/10.
        view.setProgressIndeterminate(false);
        view.setProgressMaximum(ingresos.size());
        view.setSubtitle("Cargando CFDI's 0/" + ingresos.size());
        try {
            for (int i = 0; i < ingresos.size(); i++) {
                view.setSubtitle("Cargando CFDI " + (i + 1) + "/" + ingresos.size());
                view.setProgress(i + 1);
                IngresoDto ingreso = (IngresoDto) ingresos.get(i);
                CobroRealizadoDto cobro = new CobroRealizadoDto();
                cobro.setIngresoId(ingreso.getId());

                cobro.setAplicaPara(aplicaPara);
                cobro.setAcumulable(acumulable);

                cobro.setClienteId(ingreso.getPersonaId());
                cobro.setClienteNombre(ingreso.getPersonaNombre());
                cobro.setClienteRfc(ingreso.getPersonaRfc());

                cobro.setConcepto("CFDI " + CfdiReportUtils.ingresoLabel(ingreso));

                cobro.setFechaPago(ingreso.getFechaExpedicion());

                // A record whose modalidad is exactly "CFDI" uses its metodo de pago as the form.
                // Any other record, including one with a null modalidad, uses its forma de pago.
                cobro.setFormaPago("CFDI".equals(ingreso.getModalidad()) ? ingreso.getMetodoPago() : ingreso.getFormaPago());

                cobro.setMoneda(CfdiReportUtils.currencyOrMxn(ingreso.getMoneda(), ingreso.getTipoCambio()));
                cobro.setTipoCambio(ingreso.getTipoCambio());
                cobro.setMonto(ingreso.getTotal());

                // An amount judged to be in pesos is copied as it is. Any other amount is the
                // total times the exchange rate; for example, a total of 100 at a rate of 17.5
                // gives 1750.
                cobro.setMontoMxn(CfdiReportUtils.isPesoAmount(cobro.getMoneda(), cobro.getTipoCambio()) ? ingreso.getTotal()
                        : NumericUtils.bgMuliply(ingreso.getTotal(), ingreso.getTipoCambio()));

                // Both maps are keyed by the record id, so a record with no entry yields a null
                // list here.
                List retencionesOriginales = (List) cuentasMxn.get(ingreso.getId());
                List trasladosOriginales = (List) cuentasOrigen.get(ingreso.getId());
                int lugarId = owner.getEstimuloLugarExpedicion(ingreso.getLugarExpedicion());
                JSONObject impuestos = new JSONObject();
                TaxUtils.fillTaxesJson(impuestos, ingreso.getSubtotal(), ingreso.getDescuento(), ingreso.getMoneda(), ingreso.getTipoCambio(), retencionesOriginales, trasladosOriginales, cobro.getMonto(), lugarId, owner.isRedondearImportes());

                // The tax JSON is wrapped under the record id as a string key before it is stored
                // on the payment; for example, id 42 gives {"42": {...}}.
                JSONObject maps = new JSONObject();
                maps.put(Integer.toString(ingreso.getId()), impuestos);
                cobro.setImpuestosMxn(maps.toString());
                owner.getService().listCobroIds(CollectionUtils.toList(cobro));
                // These flags change only after the service call returns normally. If the call
                // throws, this record and all later ones stay unmarked.
                ingreso.setStatusBanco("Cobrada");
                ingreso.setTipoDocumento("Cobro");
            }
        } finally {
            view.hideProgress();
            SwingInvoker.invokeLater(new RepaintTask(this));
        }

    }
}
