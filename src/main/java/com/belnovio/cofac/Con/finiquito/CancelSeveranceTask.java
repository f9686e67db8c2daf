/*
 * Runs a severance cancellation as a background job. After a short pause, it logs the document
 * label, sends the motive to the CFDI service for the settlement id, and queues the table update
 * on the Swing thread. Success and failure both end with a closing message and an enabled close
 * button.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.SwingInvoker;

/**
 * Cancels the indemnization of one employee on a worker thread, logging to the progress dialog.
 * The row leaves the table once the cancellation succeeds.
 */
class CancelSeveranceTask implements Runnable {
    final IndemnizacionView owner;
    final TextAreaDialog log;
    final CalculoFiniquitoDto dto;
    final String motivo;

    CancelSeveranceTask(IndemnizacionView owner, TextAreaDialog log, CalculoFiniquitoDto dto, String motivo) {
        this.owner = owner;
        this.log = log;
        this.dto = dto;
        this.motivo = motivo;
    }

    @Override
    public void run() {

        try {
            // An interrupted pause is only printed, and the cancellation still proceeds.
            Thread.sleep(500l);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        log.onMessage("Comenzando la cancelación de la indemnización");
        log.onMessage("-------------------------------------------------------------------------------");
        try {
            log.onMessage("Serie/Folio: " + CfdiReportUtils.buildDocumentLabel(dto.getIngresoSerie(), dto.getIngresoFolio(), dto.getIngresoUuid()));

            // The row removal is queued only after this call returns, so a failure here leaves the
            // row in the table.
            this.owner.getCfdiService().setFiniquitoNota(dto.getId(), motivo);
            SwingInvoker.invokeLater(new DeletePojoTask2(this));

        } catch (Exception e) {
            e.printStackTrace();
            log.onMessage("ERROR: " + CatalogConstants.errorMessage(e));
            return;
        } finally {
            log.onMessage("Proceso de cancelación terminado");
            log.enableClose();
        }
    }
}
