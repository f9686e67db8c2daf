/*
 * Cancels the stamp of each payroll receipt in a list on a background thread and logs progress to
 * a text dialog. In mode 1 it opens at most one session per CFDI version, only when first needed,
 * and shares it across later receipts of that version. Each result is sent to the Swing thread
 * through CancelResultTask. A failure on one receipt is logged and counted without stopping the
 * loop. Opened sessions are disconnected and the OK/ERROR totals printed in finally blocks, even
 * if the loop ends early.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.aux.error.SatGeneralError;
import com.belnovio.cofac.accounting2.CfdiSatHelper;
import com.belnovio.cofac.accounting2.CurrencyUtils;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.dto.empresa.nominas.CfdiCanceladoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiNominaDto;

import java.util.List;

class CancelNominaTask implements Runnable {
    final PayrollCfdiDialog panel;
    final List dtos;
    final TextDialog logger;
    final int mode;
    final String token;

    CancelNominaTask(final PayrollCfdiDialog p, final List data, final TextDialog con, final int m, final String t) {
        panel = p;
        dtos = data;
        logger = con;
        mode = m;
        token = t;
    }

    @Override
    public void run() {
        // Breve pausa antes de comenzar el proceso
        try {
            // An interruption during this half-second pause is only printed, and the cancellation
            // run still proceeds.
            Thread.sleep(500);
        } catch (final InterruptedException e1) {
            e1.printStackTrace();
        }

        final int total = dtos.size();

        logger.appendText("Comenzado cancelaci\u00f3n de timbrado de n\u00f3mina");
        logger.appendText("-------------------------------------------------------------------------------");
        int ok = 0;
        int err = 0;

        // Both stay null until a receipt of that version first needs a session, so a run that
        // needs none opens no connection.
        String idSessionV33 = null;
        String idSessionV40 = null;

        try {
            for (int i = 0; i < dtos.size(); i++) {
                final CfdiNominaDto dto = (CfdiNominaDto) dtos.get(i);
                try {
                    logger.appendText(
                            Integer.toString(i + 1) + " de " + Integer.toString(total) + ". Ejecutando para: " + dto.getEmpleadoNumero() + " - " + dto.getPersonaNombre());

                    String idSession = null;
                    // A session is resolved only for receipts with a stamped XML (id > 0) and only
                    // in mode 1; otherwise idSession stays null and null goes to cancelNomina. Any
                    // modality other than exactly "CFDI 3.3", null included, uses the 4.0 session.
                    if (dto.getIngresoXmlId() > 0) {
                        if (mode == 1) {
                            if ("CFDI 3.3".equals(dto.getIngresoModalidad())) {
                                if (idSessionV33 == null) {
                                    logger.appendText("Conectando v3.3...");
                                    idSessionV33 = CfdiSatHelper.resolveSessionIdForCfdi(panel.timbradoService, logger, "CFDI 3.3");
                                }
                                idSession = idSessionV33;
                            } else {
                                if (idSessionV40 == null) {
                                    logger.appendText("Conectando v4.0...");
                                    idSessionV40 = CfdiSatHelper.resolveSessionIdForCfdi(panel.timbradoService, logger, "CFDI 4.0");
                                }
                                idSession = idSessionV40;
                            }
                        }
                    }

                    logger.appendText("Serie/Folio: " + CurrencyUtils.formatSerieFolioUuid(dto.getIngresoSerie(), dto.getIngresoFolio(), dto.getIngresoUuid()));

                    // If cancelNomina throws, the success message, the table update and ++ok are
                    // all skipped, and the catch blocks count the receipt as an error.
                    final CfdiCanceladoNominaDto cancelado = panel.timbradoService.cancelNomina(dto.getId(), idSession, token);

                    logger.appendText("Cancelaci\u00f3n realizada exitosamente");
                    // This loop runs off the event thread, so the table change is posted with
                    // invokeLater rather than made here.
                    SwingInvoker.invokeLater(new CancelResultTask(this, dto, cancelado));
                    ++ok;
                } catch (final SatGeneralError e) {
                    // SAT errors are logged without the "ERROR:" prefix but still raise err like
                    // any other exception.
                    logger.appendText(MonthNames.describeError(e));
                    ++err;
                } catch (final Exception e) {
                    logger.appendText("ERROR: " + MonthNames.describeError(e));
                    ++err;
                } finally {
                    logger.appendText("-------------------------------");
                }
            }
        } finally {
            // Desconectar la sesion
            try {
                // Only sessions actually opened during the loop are disconnected, 3.3 before 4.0.
                if (idSessionV33 != null) {
                    logger.appendText("Deconectando v3.3...");
                    panel.timbradoService.disconnect(idSessionV33);
                }

                if (idSessionV40 != null) {
                    logger.appendText("Deconectando v4.0...");
                    panel.timbradoService.disconnect(idSessionV40);
                }
            } finally {
                logger.appendText("-------------------------------------------------------------------------------");
                logger.appendText("Proceso de cancelaci\u00f3n terminado");
                logger.appendText("OK: " + ok);
                logger.appendText("ERROR: " + err);

                logger.clearArea();
            }

        }
    }
}
