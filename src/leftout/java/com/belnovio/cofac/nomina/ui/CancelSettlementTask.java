/*
 * Background job that cancels the stamp of one settlement and writes its progress to a text
 * dialog. It opens a SAT session only when the settlement already has a stamped XML and mode is 1.
 * It then calls cancelStamp with that session, or with null, and the reason. On success it hands a
 * DeletePojoTask to the Swing thread. Nested finally blocks make sure the closing log line, the
 * disconnect and clearArea each run, even when an earlier step throws.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accounting2.CfdiSatHelper;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;

class CancelSettlementTask implements Runnable {
    final TextDialog logger;
    final CalculoFiniquitoDto settlement;
    /**
     * Only the value 1 makes the task connect before cancelling; any other value leaves the
     * session null.
     */
    final int mode;
    final String reason;
    final SeveranceView controller;

    CancelSettlementTask(SeveranceView controller, TextDialog logger, CalculoFiniquitoDto settlement, int mode, String reason) {
        this.controller = controller;
        this.logger = logger;
        this.settlement = settlement;
        this.mode = mode;
        this.reason = reason;
    }

    /**
     * Cancels one settlement's stamp. The row deletion is posted only when the cancellation
     * succeeds, and any open session is always disconnected.
     */
    public void run() {
        try {
            // Short pause before the first log line; an interruption is printed and ignored, and
            // the task continues.
            Thread.sleep(500);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        logger.appendText("Comenzando la cancelación de la baja");
        logger.appendText("-------------------------------------------------------------------------------");

        String session = null;
        // Set only after cancelStamp returns, so an exception anywhere in the try leaves it false.
        boolean cancelled = false;

        try {

            //Si ya tiene el XML timbrado y se cancela en el SAT, se conecta:
            if (settlement.getIngresoXmlId() > 0 && mode == 1) {
                logger.appendText("Conectando al SAT...");
                // Assigned before cancelStamp runs, so if the cancellation then throws, the
                // finally block still disconnects this session.
                session = CfdiSatHelper.resolveSessionIdForCfdi(controller.getCalculoService(), logger, settlement.getIngresoModalidad());
            }

            logger.appendText("Serie/Folio: " + CurrencyUtils.formatSerieFolio(settlement.getIngresoSerie(), settlement.getIngresoFolio(), settlement.getIngresoUuid()));
            controller.getCalculoService().cancelStamp(settlement.getId(), session, reason);
            cancelled = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            // The error is logged to the dialog and not rethrown, so whoever runs this Runnable
            // never sees the failure.
            logger.appendText("ERROR: " + MonthNames.formatError(ex));
        } finally {
            try {
                logger.appendText("Proceso de cancelación terminado");
                // Posted from finally, but only when cancelStamp succeeded.
                if (cancelled) {
                    SwingInvoker.invokeLater(new DeletePojoTask(this));
                }
            } finally {
                try {
                    if (session != null) {
                        logger.appendText("Deconectando...");
                        // Wrapped in its own try, so clearArea still runs if disconnecting throws.
                        controller.getCalculoService().disconnect(session);
                    }
                } finally {
                    logger.clearArea();
                }
            }
        }
    }
}
