/*
 * Runs a PTU calculation on a background thread and writes its progress and results into the
 * owning PtuCalculoDialog's progress view. It calls the dialog's PTU service with the captured
 * year, payment date, salary and day factors and ISR mode, then appends start and end times, the
 * formatted result, calculation data, CFDIs, records, metadata and the rows of the dialog's
 * employee table. Any exception is printed and appended as a stack trace, and the finally block
 * finishes the progress view whether the calculation succeeded or failed.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.cofac.accounting2.AnioConfig;
import com.belnovio.cofac.accounting2.ErrorUtils;
import com.belnovio.cofac.accounting2.SwingTableUtils;
import com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoNominaDto;
import com.belnovio.common.util.FormatUtils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

class CalculoPtuRunnable implements Runnable {

    final PtuCalculoDialog dialog;
    final int anio;
    final Date fechaPago;
    final BigDecimal factorSalarios;
    final BigDecimal factorDias;
    final Boolean modoIsr;

    CalculoPtuRunnable(PtuCalculoDialog dialog, int anio, Date fechaPago, BigDecimal btFactorSalarios, BigDecimal btFactorDias, Boolean modoIsr) {
        this.dialog = dialog;
        this.anio = anio;
        this.fechaPago = fechaPago;
        this.factorSalarios = btFactorSalarios;
        this.factorDias = btFactorDias;
        this.modoIsr = modoIsr;
    }

    @Override
    public void run() {
        try {
            // Half-second pause before any work; an interrupt is only printed and the calculation
            // still goes ahead.
            Thread.sleep(500);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        try {
            dialog.progresoDialog.appendText("Comenzando a las " + FormatUtils.FullDateTimeFormat.format(new Date()));

            //-- Generar el cálculo de la PTU.
            ResultadoCalculoNominaDto rcnd = dialog.servicioPtu.calcular(anio, fechaPago, factorSalarios, factorDias, modoIsr, false);
            // Every row object of the dialog's employee table is collected here, after the
            // calculation returns, and appended last to the progress view.
            List empleados = SwingTableUtils.getAllPojos(dialog.tablaEmpleados);

            dialog.progresoDialog.appendText("Terminado a las  " + FormatUtils.FullDateTimeFormat.format(new Date()));
            dialog.progresoDialog.appendText("---------------------------------");
            dialog.progresoDialog.appendText(AnioConfig.formatResultado(rcnd.getRegistros(), rcnd.getMetadatos(), false));
            dialog.progresoDialog.appendText(rcnd.getCalculoDto());
            dialog.progresoDialog.appendText(rcnd.getCfdis());
            dialog.progresoDialog.showText(rcnd.getRegistros());
            dialog.progresoDialog.appendMetadatos(rcnd.getMetadatos());
            dialog.progresoDialog.appendPojos(empleados);
        } catch (Exception e) {
            e.printStackTrace();
            dialog.progresoDialog.appendText(ErrorUtils.stackTraceOf(e));
        } finally {
            // Runs on success and on failure alike, so the progress view is finished in both
            // cases.
            dialog.progresoDialog.finish();
        }
    }
}
