/*
 * Runs one payroll calculation on a worker thread and writes the outcome into the owner's progress
 * dialog. After a short pause it logs start and end times around
 * owner.nominaService.calculateNomina, using the captured options and the owner's employee ids. It
 * then appends a text report built from the records and metadata, and passes the calculation,
 * CFDIs, records and metadata to the progress dialog. Any exception is printed and appended as an
 * error message, and the dialog is reloaded in every case.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoNominaDto;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.common.util.LocalDateUtils;
import com.belnovio.cofac.payroll.period.PayrollPeriod;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collections;

class AguinaldoCalcTask implements Runnable {
    final int anio;
    final PayrollPeriod empresa;
    final String periodo;
    final LocalDate fechaPago;
    final boolean preCalculo;
    final boolean descontarPrestamos;

    final CalculoNominaDialog owner;

    AguinaldoCalcTask(CalculoNominaDialog owner, int anio, PayrollPeriod empresa, String periodo, LocalDate fechaPago, boolean preCalculo, boolean descontarPrestamos) {
        this.owner = owner;
        this.anio = anio;
        this.empresa = empresa;
        this.periodo = periodo;
        this.fechaPago = fechaPago;
        this.preCalculo = preCalculo;
        this.descontarPrestamos = descontarPrestamos;
    }

    @Override
    public void run() {
        try {
            // An interrupt during this pause is only printed, and the calculation still goes
            // ahead.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        try {
            owner.progressDialog.appendText("Comenzando a las  " + LocalDateTime.now().format(LocalDateUtils.FullDateTimeFormat));
            // Only the named period id is taken from the PayrollPeriod, and the final argument is
            // always false.
            ResultadoCalculoNominaDto result = owner.nominaService.calculateNomina(anio, empresa.getNamedPeriod().getId(), periodo, fechaPago, preCalculo, descontarPrestamos, owner.getEmpleadoIds(), false);
            owner.progressDialog.appendText("Terminado a las  " + LocalDateTime.now().format(LocalDateUtils.FullDateTimeFormat));
            owner.progressDialog.appendText("---------------------------------");
            final String reportText = PayrollReport.buildPayrollReportText(result.getRegistros(), result.getMetadatos(), false);
            owner.progressDialog.appendText(reportText);

            owner.progressDialog.setCalculo(result.getCalculoDto());
            owner.progressDialog.setCfdis(result.getCfdis());
            owner.progressDialog.setRegistros(result.getRegistros());
            owner.progressDialog.setMetadatos(result.getMetadatos());
            // No identifications come from this calculation, so an empty list is always set.
            owner.progressDialog.setIdentificaciones(Collections.emptyList());
        } catch (Exception ex) {
            ex.printStackTrace();
            owner.progressDialog.appendText(CatalogConstants.errorMessage(ex));
        } finally {
            // Reload is in finally, so the dialog refreshes after a failure too, even if some
            // setters above were never reached.
            owner.progressDialog.reload();
        }
    }
}
