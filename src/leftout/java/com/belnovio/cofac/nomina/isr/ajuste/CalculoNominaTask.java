/*
 * Runs one payroll calculation for a company and period, and reports it through the calculation
 * dialog held by PayrollCalculoDialog. All parameters are fixed at construction, but the employee
 * numbers are read from the dialog only when the task runs. After the period service returns, the
 * task appends start and end timestamps and a summary. It then hands the result's calculation,
 * CFDIs, records and metadata to that dialog. Whether the call succeeds or throws, finish() on the
 * calculation dialog is the last step.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoNominaDto;
import com.belnovio.cofac.modelo.items.PeriodoItem;
import com.belnovio.cofac.accounting2.AnioConfig;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.common.util.FormatUtils;

import java.util.Collections;
import java.util.Date;

class CalculoNominaTask implements Runnable {

    final int empresaId;
    final PeriodoItem periodo;
    final String periodicidad;
    final Date fechaPago;
    final boolean isrAdjust;
    final boolean subsidioAdjust;

    final PayrollCalculoDialog dialog;

    CalculoNominaTask(PayrollCalculoDialog dlg, int empresaId, PeriodoItem periodo, String periodicidad, Date fechaPago,
                      boolean isrAdjust, boolean subsidioAdjust) {
        this.dialog = dlg;
        this.empresaId = empresaId;
        this.periodo = periodo;
        this.periodicidad = periodicidad;
        this.fechaPago = fechaPago;
        this.isrAdjust = isrAdjust;
        this.subsidioAdjust = subsidioAdjust;
    }

    @Override
    public void run() {
        try {
            // Waits half a second before starting; an interrupt only prints its trace, and the
            // calculation still runs.
            Thread.sleep(500L);
        } catch (InterruptedException iex) {
            iex.printStackTrace();
        }
        try {
            dialog.calculoDialog.appendLine("Comenzando a las " + FormatUtils.FullDateTimeFormat.format(new Date()));
            // getEmpleadoNumeros() is called here at run time, so it reflects the dialog's state
            // when the task starts, not when it was built.
            ResultadoCalculoNominaDto resultado = dialog.periodoService.calculateNomina(
                    empresaId, periodo.getDto().getId(), periodicidad, fechaPago,
                    isrAdjust, subsidioAdjust,
                    dialog.getEmpleadoNumeros(), false);
            dialog.calculoDialog.appendLine("Terminado a las  " + FormatUtils.FullDateTimeFormat.format(new Date()));
            dialog.calculoDialog.appendLine("---------------------------------");
            dialog.calculoDialog.appendLine(AnioConfig.formatResumen(resultado.getRegistros(), resultado.getMetadatos(), false));
            // The result reaches the dialog only after the summary text is written, and the
            // pending list is always reset to empty on success.
            dialog.calculoDialog.setCalculoDto(resultado.getCalculoDto());
            dialog.calculoDialog.setCfdis(resultado.getCfdis());
            dialog.calculoDialog.setRegistros(resultado.getRegistros());
            dialog.calculoDialog.setMetadatos(resultado.getMetadatos());
            dialog.calculoDialog.setPendientes(Collections.emptyList());
        } catch (Exception ex) {
            // Setters after the failing step are skipped, so the dialog may keep earlier values;
            // the formatted error is appended for the user.
            ex.printStackTrace();
            dialog.calculoDialog.appendLine(MonthNames.formatError(ex));
        } finally {
            // Reached on success and on any exception alike, so finish() is called on every path.
            dialog.calculoDialog.finish();
        }
    }
}
