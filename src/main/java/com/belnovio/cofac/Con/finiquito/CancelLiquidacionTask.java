/*
 * Worker-thread job that records a cancellation reason for one calculation record. It pauses
 * briefly, logs the document label, passes the record id and reason to the panel's CFDI service
 * via setFiniquitoNota, and on success queues a DeletePojoTask. Progress and errors go to the
 * TextAreaDialog, and enableClose() runs in finally on both outcomes.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.SwingInvoker;

class CancelLiquidacionTask implements Runnable {
    final TextAreaDialog log;
    final CalculoFiniquitoDto dto;
    final String motivo;
    final FiniquitoNominaView panel;

    CancelLiquidacionTask(FiniquitoNominaView panel, TextAreaDialog log, CalculoFiniquitoDto dto, String motivo) {
        this.panel = panel;
        this.log = log;
        this.dto = dto;
        this.motivo = motivo;
    }

    @Override
    public void run() {

        try {
            // Short pause before the first log line; if interrupted, the trace is printed and the
            // cancellation still proceeds.
            Thread.sleep(500l);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        log.onMessage("Comenzando la cancelación de la baja");
        log.onMessage("-------------------------------------------------------------------------------");
        try {
            // The label is built from the DTO's series, folio and UUID before the service call, so
            // it appears even if the call then fails.
            log.onMessage("Serie/Folio: " + CfdiReportUtils.buildDocumentLabel(dto.getIngresoSerie(), dto.getIngresoFolio(), dto.getIngresoUuid()));

            this.panel.getCfdiService().setFiniquitoNota(dto.getId(), motivo);

            // Queued only after a successful cancellation. It runs later through SwingInvoker,
            // not on this worker thread.
            SwingInvoker.invokeLater(new DeletePojoTask(this));

        } catch (Exception e) {
            e.printStackTrace();
            log.onMessage("ERROR: " + CatalogConstants.errorMessage(e));
            // Returning here still runs the finally block, so the closing message and
            // enableClose() happen after a failure as well.
            return;
        } finally {
            log.onMessage("Proceso de cancelación terminado");

            log.enableClose();
        }
    }
}
