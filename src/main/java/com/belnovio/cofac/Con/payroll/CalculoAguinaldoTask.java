/*
 * Runs one payroll calculation for the owner dialog's chosen employees and shows the outcome in
 * its result panel. It logs the start time and calls the record service, then logs the end time
 * and appends the formatted report. After that it copies the calculation, CFDIs, records and
 * metadata into the panel. Any failure is printed and appended as an error message, and the panel
 * is reloaded either way.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoNominaDto;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.common.util.LocalDateUtils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collections;

/**
 * Runs the year-end bonus calculation and writes progress and results into the owner's
 * resultadoPanel.
 */
class CalculoAguinaldoTask implements Runnable {
    /**
     * Year, period and payment date are fixed at construction, so later edits in the dialog do not
     * affect a task already created.
     */
    final int anio;
    final String periodo;
    final LocalDate fechaPago;
    final AguinaldoDialog owner;

    CalculoAguinaldoTask(AguinaldoDialog owner, int anio, String periodo, LocalDate fechaPago) {
        this.owner = owner;
        this.anio = anio;
        this.periodo = periodo;
        this.fechaPago = fechaPago;
    }

    @Override
    public void run() {
        try {
            // Waits half a second before starting. An interrupt is only printed and the
            // calculation still proceeds.
            Thread.sleep(500L);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        try {
            owner.resultadoPanel
                    .appendText("Comenzando a las " + LocalDateTime.now().format(LocalDateUtils.FullDateTimeFormat));
            // Employee numbers and the loan-discount flag are read from the owner when the task
            // runs, not when it is built.
            final ResultadoCalculoNominaDto dto = owner.recordService.calculateNominaPorEmpleados(anio, periodo, fechaPago,
                    owner.getEmpleadoNumeros(), owner.isDescontarPrestamos(), false);
            owner.resultadoPanel
                    .appendText("Terminado a las  " + LocalDateTime.now().format(LocalDateUtils.FullDateTimeFormat));
            owner.resultadoPanel.appendText("---------------------------------");
            owner.resultadoPanel
                    .appendText(PayrollReport.buildPayrollReportText(dto.getRegistros(), dto.getMetadatos(), false));
            // These setters run only after a successful calculation. On an exception none of them
            // run, so the panel keeps whatever data it held before.
            owner.resultadoPanel.setCalculo(dto.getCalculoDto());
            owner.resultadoPanel.setCfdis(dto.getCfdis());
            owner.resultadoPanel.setRegistros(dto.getRegistros());
            owner.resultadoPanel.setMetadatos(dto.getMetadatos());
            // Identifications are always cleared to an empty list.
            owner.resultadoPanel.setIdentificaciones(Collections.emptyList());

        } catch (Exception e) {
            e.printStackTrace();
            owner.resultadoPanel.appendText(CatalogConstants.errorMessage(e));
        } finally {
            // Reload also runs after a failure, so the appended error text is displayed.
            owner.resultadoPanel.reload();
        }

    }
}
