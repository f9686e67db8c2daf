/*
 * Cancels each payroll CFDI of a calculation one at a time through the owner panel's CFDI service,
 * writing progress to a log dialog. When the loop counts no errors, it then cancels the
 * calculation itself and queues an EliminarCalculoTask through SwingInvoker.runLater. The counter
 * errors links the loop to the closing finally block. Only generic exceptions raise it, so SAT
 * errors are logged but do not stop the final cancellation.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.aux.error.SatGeneralError;
import com.belnovio.cofac.dto.empresa.nominas.CalculoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiNominaDto;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;

import java.util.List;

class CancelCalculoNominaTask implements Runnable {
    final PayrollCalculationPanel owner;
    final List cfdis;
    final TextAreaDialog log;
    final String motivo;
    final CalculoNominaDto calculo;

    CancelCalculoNominaTask(PayrollCalculationPanel owner, List cfdis, TextAreaDialog log, String motivo, CalculoNominaDto calculo) {
        super();
        this.owner = owner;
        this.cfdis = cfdis;
        this.log = log;
        this.motivo = motivo;
        this.calculo = calculo;
    }

    @Override
    public void run() {
        try {
            // Waits half a second before the first log line. An interrupt here is only printed,
            // and the work goes on.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        final int l = cfdis.size();

        log.onMessage("Comenzando la cancelación del cálculo de nómina");
        log.onMessage("-------------------------------------------------------------------------------");
        // Example: with three CFDIs where one throws SatGeneralError and the others succeed,
        // errors stays 0 and the calculation is still cancelled.
        int errors = 0;
        try {
            for (int i = 0; i < cfdis.size(); i++) {                
                CfdiNominaDto cfdi = (CfdiNominaDto) cfdis.get(i);
                try {
                    log.onMessage(Integer.toString(i + 1) + " de " + Integer.toString(l) + ". Ejecutando para: " + cfdi.getEmpleadoNumero() + " - " + cfdi.getPersonaNombre());
                    final String serie = cfdi.getIngresoSerie();
                    final String folio = cfdi.getIngresoFolio();
                    final String uuid = cfdi.getIngresoUuid();
                    log.onMessage("Serie/Folio: " + CfdiReportUtils.buildDocumentLabel(serie, folio, uuid));
                    // Each CFDI is cancelled with the same motivo given by the caller.
                    owner.getCfdiService().findCfdiCanceladoNomina(cfdi.getId(), motivo);
                    log.onMessage("Cancelación realizada exitosamente");
                } catch (final SatGeneralError ge) {
                    log.onMessage(CatalogConstants.errorMessage(ge));
                } catch (Exception es) {
                    es.printStackTrace();
                    log.onMessage("ERROR: " + CatalogConstants.errorMessage(es));
                    errors++;
                } finally {
                    // Writes a separator after every CFDI, whether it succeeded or failed.
                    log.onMessage("-------------------------------");
                }
            }
        } finally {
            log.onMessage("-------------------------------------------------------------------------------");
            // Decides after the loop, from the counter alone, whether the calculation may be
            // cancelled.
            if (errors > 0) {
                log.onMessage("Ocurrieron " + errors + " errores y no se pudo cancelar el cálculo");
            } else {
                owner.getCfdiService().cancelNominaCalculo(calculo.getId());
                log.onMessage("Proceso de cancelación terminado");
                SwingInvoker.runLater(new EliminarCalculoTask(this));
            }
            // Lets the user close the log only after the summary line has been written.
            log.enableClose();
        }
    }
}
