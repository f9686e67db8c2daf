/*
 * Background job that runs a payroll amount calculation for a PTU options dialog and writes the
 * outcome into that dialog's result view. It logs start and end times, asks the owner's
 * identification service for the result, reads the employee rows from the owner's table, and
 * appends a text report. It then hands each part of the result to the result view, which is
 * reloaded whether the calculation succeeded or failed.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoNominaDto;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.cofac.util2.SwingHelper;
import com.belnovio.common.util.LocalDateUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

class CalculationTask implements Runnable {
    final int employeeYear;
    final LocalDate date;
    final BigDecimal baseAmount;
    final BigDecimal extraAmount;
    final Boolean includeLoans;
    final PtuOptionsDialog owner;

    CalculationTask(
            PtuOptionsDialog owner,
            int employeeYear,
            LocalDate date,
            BigDecimal baseAmount,
            BigDecimal extraAmount,
            Boolean includeLoans) {
        this.owner = owner;
        this.employeeYear = employeeYear;
        this.date = date;
        this.baseAmount = baseAmount;
        this.extraAmount = extraAmount;
        this.includeLoans = includeLoans;
    }

    @Override
    public void run() {
        // Output starts only after a 500 ms pause; an interrupt is only printed and the
        // calculation still runs.
        try {
            Thread.sleep(500);
        } catch(InterruptedException ex) {
            ex.printStackTrace();
        }

        try {
            owner.calculoDialog.appendText("Comenzando a las " + LocalDateTime.now().format(LocalDateUtils.FullDateTimeFormat));

            // The final false argument is a fixed flag; the other five values come unchanged from
            // the constructor.
            ResultadoCalculoNominaDto resultado = owner.identificationService.calculateNominaMonto(employeeYear, date, baseAmount, extraAmount, includeLoans, false);

            List identificaciones =
                    SwingHelper.getPojos2(owner.employeeTable);

            owner.calculoDialog.appendText(
                    "Terminado a las  "
                            + LocalDateTime.now().format(LocalDateUtils.FullDateTimeFormat));
            owner.calculoDialog.appendText("---------------------------------");
            owner.calculoDialog.appendText(PayrollReport.buildPayrollReportText(resultado.getRegistros(), resultado.getMetadatos(), false));

            owner.calculoDialog.setCalculo(resultado.getCalculoDto());
            owner.calculoDialog.setCfdis(resultado.getCfdis());
            owner.calculoDialog.setRegistros(resultado.getRegistros());
            owner.calculoDialog.setMetadatos(resultado.getMetadatos());
            owner.calculoDialog.setIdentificaciones(identificaciones);
        } catch (Exception ex) {
            ex.printStackTrace();
            owner.calculoDialog.appendText(CatalogConstants.errorMessage(ex));
        } finally {
            owner.calculoDialog.reload();
        }
    }
}
