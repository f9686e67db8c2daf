/*
 * Background job behind the savings calculation dialog. It computes the general payroll for one
 * delivery date, with the employee filter and loan-type flags read from the dialog, and writes the
 * outcome into the dialog's result view. Output is appended in order: start time, end time, a
 * separator and the text report. Each part of the result is then handed to the result view, which
 * is reloaded in all cases, including after an error.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoNominaDto;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.common.util.FormatUtils;

import java.time.LocalDate;
import java.util.Collections;
import java.util.Date;

class SavingsCalculationTask implements Runnable {

    final LocalDate date;
    final SavingsFundCalculationDialog owner;

    SavingsCalculationTask(SavingsFundCalculationDialog owner, LocalDate date) {
        this.owner = owner;
        this.date = date;
    }

    @Override
    public void run() {
        try {
            // Output starts only after a 500 ms pause; an interrupt is printed and the work still
            // proceeds.
            Thread.sleep(500);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        try {
            owner.calcResultPanel.appendText(
                    "Comenzando a las " + FormatUtils.FullDateTimeFormat.format(new Date()));

            ResultadoCalculoNominaDto calcNominaComo;
            // Only a fund type of exactly "Fondo" uses calculateNominaGeneral; every other value,
            // including null, goes through recalculateNominaGeneral with the same arguments.
            if ("Fondo".equals(owner.fundType)) {
                calcNominaComo =
                        owner.payrollCalculator.calculateNominaGeneral(
                                date,
                                owner.getEmployeeNumbers(),
                                owner.isCompanyIncluded(),
                                owner.isSavingsFundIncluded(),
                                owner.isSavingsBoxIncluded(),
                                false);
            } else {
                calcNominaComo =
                        owner.payrollCalculator.recalculateNominaGeneral(
                                date,
                                owner.getEmployeeNumbers(),
                                owner.isCompanyIncluded(),
                                owner.isSavingsFundIncluded(),
                                owner.isSavingsBoxIncluded(),
                                false);
            }

            owner.calcResultPanel.appendText(
                    "Terminado a las  " + FormatUtils.FullDateTimeFormat.format(new Date()));
            owner.calcResultPanel.appendText("---------------------------------");
            owner.calcResultPanel.appendText(PayrollReport.buildPayrollReportText(calcNominaComo.getRegistros(), calcNominaComo.getMetadatos(), false));

            owner.calcResultPanel.setCalculo(calcNominaComo.getCalculoDto());
            owner.calcResultPanel.setCfdis(calcNominaComo.getCfdis());
            owner.calcResultPanel.setRegistros(calcNominaComo.getRegistros());
            owner.calcResultPanel.setMetadatos(calcNominaComo.getMetadatos());
            // This calculation produces no employee identifications, so an empty list is passed
            // rather than null.
            owner.calcResultPanel.setIdentificaciones(Collections.emptyList());

        } catch (Exception ex) {
            ex.printStackTrace();
            owner.calcResultPanel.appendText(CatalogConstants.errorMessage(ex));
        } finally {
            owner.calcResultPanel.reload();
        }
    }
}
