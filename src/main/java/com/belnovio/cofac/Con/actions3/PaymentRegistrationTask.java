/*
 * Records a payment for each IngresoDto in the list, one at a time, while advancing a
 * ProgressDialog. For each income it builds a JSON summary with buildIsrSummary from the notes and
 * payments mapped to its id. It then fills a PagoRealizadoDto in MXN with the income's total and
 * getNominaFechaPago date, and passes it with the income id to applyPagoIds. After that the
 * in-memory DTO is marked as paid. Whether the loop ends normally or throws, the progress is
 * hidden and a RepaintTask2 is queued through SwingInvoker.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.Con.dialogs2.ProgressDialog;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.common.util.CollectionUtils;
import com.belnovio.common.util.LocalDateUtils;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class PaymentRegistrationTask implements Runnable {

    final ProgressDialog progress;
    final List<IngresoDto> ingresos;
    /**
     * Both maps are keyed by ingreso id. Notes are fetched with get and may be null for an id;
     * payments fall back to an empty list.
     */
    final Map<Integer, List> notasPorIngreso;
    final Map<Integer, List> pagosPorIngreso;
    final BigDecimal exchangeRate;
    final String aplicaPara;
    final String deducible;
    final String formaPago;
    final int cuentaEmisorId;
    final IngresosEmitidosPanel controller;

    PaymentRegistrationTask(IngresosEmitidosPanel controller,
                            ProgressDialog progress,
                            List<IngresoDto> ingresos,
                            Map<Integer, List> notasPorIngreso,
                            Map<Integer, List> pagosPorIngreso,
                            BigDecimal exchangeRate,
                            String aplicaPara,
                            String deducible,
                            String formaPago,
                            int cuentaEmisorId) {
        this.controller = controller;
        this.progress = progress;
        this.ingresos = ingresos;
        this.notasPorIngreso = notasPorIngreso;
        this.pagosPorIngreso = pagosPorIngreso;
        this.exchangeRate = exchangeRate;
        this.aplicaPara = aplicaPara;
        this.deducible = deducible;
        this.formaPago = formaPago;
        this.cuentaEmisorId = cuentaEmisorId;
    }

    public void run() {

        try {
            // The half-second pause comes before any progress update; an interrupt is only
            // printed.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The bar counts one step per income, so three incomes show 1/3, 2/3 and 3/3 as each one
        // is processed.
        progress.setProgressIndeterminate(false);
        progress.setProgressMaximum(ingresos.size());
        progress.setSubtitle("Cargando CFDI's 0/" + ingresos.size());

        try {
            // registrar pago por cada registro
            for (int i = 0; i < ingresos.size(); i++) {
                progress.setSubtitle("Cargando CFDI " + (i + 1) + "/" + ingresos.size());
                progress.setProgress(i + 1);

                IngresoDto ingreso = ingresos.get(i);

                JSONObject detalles = PayrollReport.buildIsrSummary(
                        notasPorIngreso.get(ingreso.getId()),
                        pagosPorIngreso.getOrDefault(ingreso.getId(), Collections.emptyList()),
                        exchangeRate);

                // create payment record
                PagoRealizadoDto pago = new PagoRealizadoDto();
                pago.setEgresoId(0);
                // The beneficiary is set only when exactly one income is processed. With several
                // incomes, each payment gets 0 even if they share a persona.
                pago.setBeneficiarioId(ingresos.size() == 1 ? ingresos.get(0).getPersonaId() : 0);
                pago.setConcepto("CFDI " + CfdiReportUtils.ingresoLabel(ingreso));
                pago.setAplicaPara(aplicaPara);
                pago.setDeducible(deducible);

                pago.setFechaPago(LocalDateUtils.fromLocalDate(ingreso.getNominaFechaPago()));
                pago.setFormaPago(formaPago);

                // The currency is fixed to MXN with no exchange rate, so monto and montoMxn both
                // equal the income total. exchangeRate only feeds the JSON summary.
                pago.setMoneda("MXN");
                pago.setTipoCambio(null);

                pago.setMonto(ingreso.getTotal());
                pago.setMontoMxn(ingreso.getTotal());

                // The summary JSON is stored as text in impuestosMxn.
                pago.setImpuestosMxn(detalles.toString());

                pago.setNumeroOperacion("");
                pago.setCuentaEmisorId(cuentaEmisorId);
                pago.setCuentaReceptorId(0);
                pago.setRecibidoId(0);
                pago.setRecibidoXmlId(0);

                // Each payment is applied to a one-element list holding only this income's id.
                controller.getRecordService().applyPagoIds(pago, CollectionUtils.toList(ingreso.getId()));

                // Only the in-memory DTO changes here. If a later iteration throws, the incomes
                // before it stay marked as paid.
                ingreso.setStatusBanco("Pagada");
                ingreso.setTipoDocumento("Pago");
            }

        } finally {
            // There is no catch, so an exception ends the loop and propagates after the progress
            // is hidden and the repaint is queued.
            progress.hideProgress();
            SwingInvoker.invokeLater(new RepaintTask2(this));
        }
    }
}
