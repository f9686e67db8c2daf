/*
 * Runs a severance calculation on a worker thread. It builds the request from the owner dialog,
 * sends it to the finiquito service, and writes the start time, end time and report text to the
 * log dialog. An exception from building, calculating or formatting is printed and written to the
 * log in place of the report.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.support.ResultadoCalculoFiniquitoDto;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.PayrollReport;
import com.belnovio.common.util.LocalDateUtils;

import java.time.LocalDateTime;

import org.apache.commons.lang3.StringUtils;

/**
 * Runs the severance calculation off the event thread and writes its report into the log dialog.
 */
class SeveranceCalcTask implements Runnable {
    final TextAreaDialog logger;
    final TerminationPayrollDialog owner;

    SeveranceCalcTask(TerminationPayrollDialog owner, TextAreaDialog logger) {
        this.owner = owner;
        this.logger = logger;
    }

    @Override
    public void run() {
        try {
            // The half-second pause comes before any logging. An interrupt only prints the stack
            // trace, and the task carries on.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        logger.onMessage("Comenzando a las " + LocalDateUtils.FullDateTimeFormat.format(LocalDateTime.now()));

        try {
            final CalculoFiniquitoDto dto = owner.buildFiniquitoDto();

            // A null, empty or whitespace-only motivo is replaced with "precalculo" before calling
            // the service.
            if (StringUtils.trimToNull(dto.getMotivo()) == null) {
                dto.setMotivo("precalculo");
            }
            ResultadoCalculoFiniquitoDto result = owner.finiquitoService.calculateFiniquito(dto, false);
            logger.onMessage("Terminado a las  " + LocalDateUtils.FullDateTimeFormat.format(LocalDateTime.now()));
            logger.onMessage("---------------------------------");
            final String reportText = PayrollReport.buildSeveranceReportText(result.getCalculoDto(), result.getRegistros(), result.getMetadatos());
            logger.onMessage(reportText);
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.onMessage(CatalogConstants.errorMessage(ex));
        } finally {
            // This runs after the catch as well, so the log dialog can be closed after a failure
            // as well as after a success.
            logger.enableClose();
        }
    }
}
