/*
 * Runs an aguinaldo calculation on a background thread and writes its progress and results into
 * the owning AguinaldoDialog's calcDialog. The service receives the captured year, periodicity and
 * payment date plus the employee ids the dialog reports at the moment the thread runs. Output
 * follows the same sequence as the PTU runnable: timestamps, formatted result, calculation data,
 * CFDIs, records and metadata. Failures are printed and appended as a stack trace, and
 * calcDialog.finish runs in every case.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.cofac.accounting2.AnioConfig;
import com.belnovio.cofac.accounting2.ErrorUtils;
import com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoNominaDto;
import com.belnovio.common.util.FormatUtils;

import java.util.Collections;
import java.util.Date;

class CalculoRunnable implements Runnable {

    final AguinaldoDialog dialog;
    final int anio;
    final String periodicidad;
    final Date fechaPago;

    CalculoRunnable(AguinaldoDialog dialog, int anio, String periodicidad, Date fechaPago) {
        this.dialog = dialog;
        this.anio = anio;
        this.periodicidad = periodicidad;
        this.fechaPago = fechaPago;
    }

    @Override
    public void run() {
        try {
            // Half-second delay before work; an interruption is printed and otherwise ignored.
            Thread.sleep(500);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        try {
            dialog.calcDialog.appendText("Comenzando a las " + FormatUtils.FullDateTimeFormat.format(new Date()));

            //-- Generar el cálculo de aguinaldo.
            ResultadoCalculoNominaDto r = dialog.service.calcular(anio, periodicidad, fechaPago, dialog.getEmployeeIds(), false);

            dialog.calcDialog.appendText("Terminado a las  " + FormatUtils.FullDateTimeFormat.format(new Date()));
            dialog.calcDialog.appendText("---------------------------------");
            dialog.calcDialog.appendText(AnioConfig.formatResultado(r.getRegistros(), r.getMetadatos(), false));
            dialog.calcDialog.appendText(r.getCalculoDto());
            dialog.calcDialog.appendText(r.getCfdis());
            dialog.calcDialog.showText(r.getRegistros());
            dialog.calcDialog.appendMetadatos(r.getMetadatos());
            // An empty list is appended, so no employee rows are shown for this calculation.
            dialog.calcDialog.appendPojos(Collections.emptyList());
        } catch (Exception e) {
            e.printStackTrace();
            dialog.calcDialog.appendText(ErrorUtils.stackTraceOf(e));
        } finally {
            dialog.calcDialog.finish();
        }
    }
}
