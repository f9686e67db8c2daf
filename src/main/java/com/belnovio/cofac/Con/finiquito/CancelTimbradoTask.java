/*
 * Cancels a list of stamped income CFDIs one at a time through the owner panel's CFDI service,
 * always with the ISSUED_WITH_ERRORS_UNRELATED reason, and logs each step to a dialog. A failure
 * on one document is logged and the loop moves on; nothing counts failures. The finally block
 * enables closing the log and queues a ReloadRunnable through SwingInvoker.runLater.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.aux.catalog.CancelReasonCatalog;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;

import java.util.List;

class CancelTimbradoTask implements Runnable {
    final PayrollDuplicatesPanel owner;
    final TextAreaDialog log;
    final List cfdis;

    CancelTimbradoTask(PayrollDuplicatesPanel owner, TextAreaDialog log, List cfdis) {
        super();
        this.owner = owner;
        this.log = log;
        this.cfdis = cfdis;
    }

    @Override
    public void run() {
        try {
            // Waits half a second before logging. An interrupt is only printed.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        final int l = cfdis.size();
        log.onMessage("Comenzando la cancelación de timbrado para " + l + " comprobantes");
        log.onMessage("-------------------------------------------------------------------------------");
        try {
            for (int i = 0; i < cfdis.size(); i++) {
                IngresoDto cfdi = (IngresoDto) cfdis.get(i);
                try {                    
                    log.onMessage(Integer.toString(i + 1) + " de " + Integer.toString(l) + ". Cancelando CFDI timbrado con folio: " + CfdiReportUtils.ingresoLabel(cfdi));
                    // The reason name and the trailing null and false arguments are the same for
                    // every document.
                    owner.getCfdiService().cancelIngresoMotivo(cfdi.getId(), CancelReasonCatalog.ISSUED_WITH_ERRORS_UNRELATED.getName(), null, false);
                    // Marks only the in-memory DTO as cancelled, after the service call returns. A
                    // document whose call throws keeps its previous status.
                    cfdi.setStatus("Cancelado");
                    log.onMessage("---------------------------------------------------------------");
                } catch (Exception es) {
                    es.printStackTrace();
                    log.onMessage("ERROR: " + CatalogConstants.errorMessage(es));
                    log.onMessage("---------------------------------------------------------------");
                }
            }
        } finally {
            log.onMessage("Cancelación terminada");
            log.enableClose();
            SwingInvoker.runLater(new ReloadRunnable(this));
        }
    }
}
