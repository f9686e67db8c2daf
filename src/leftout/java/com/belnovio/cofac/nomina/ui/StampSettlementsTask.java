/*
 * Background job that stamps a list of settlements one at a time and logs progress to a text
 * dialog. A settlement with no income document gets one created and linked first. Any settlement
 * not yet stamped is then stamped; if the service raises SatGeneralError, the task falls back to
 * an XML file obtained through a CalculoTask. Stamp results are copied onto the DTO and pushed to
 * the table on the Swing thread, and a replaced CFDI that is still "Vigente" is then cancelled.
 * Sessions open lazily, at most one per CFDI version, are shared across the loop and closed in
 * finally blocks before the totals are logged.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.aux.error.SatGeneralError;
import com.belnovio.cofac.accounting2.AnioConfig;
import com.belnovio.cofac.accounting2.CfdiSatHelper;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.accounting2.SwingInvoker;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.dialogs2.CalculoTask;
import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiCanceladoNominaDto;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Tarea que realiza el proceso
 * de timbrado de finiquitos.
 */
class StampSettlementsTask implements Runnable {

    final List settlements;
    final TextDialog logger;
    /**
     * Used only as input to AnioConfig.createIngreso when a settlement still needs an income
     * document.
     */
    final Map settingsMap;
    /**
     * Picks the version only for newly created documents, both in saveIngresoId and in the
     * modality label; settlements that already have a document keep their stored modality.
     */
    final boolean useCfdi40;
    /**
     * Only the value 1 opens SAT sessions; any other value stamps with a null session id.
     */
    final int cfdiVersion;
    final SettlementCalcView panel;

    StampSettlementsTask(SettlementCalcView panel, List settlements, TextDialog logger, Map settingsMap, boolean useCfdi40, int cfdiVersion) {
        this.panel = panel;
        this.settlements = settlements;
        this.logger = logger;
        this.settingsMap = settingsMap;
        this.useCfdi40 = useCfdi40;
        this.cfdiVersion = cfdiVersion;
    }

    public void run() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        int total = settlements.size();

        logger.appendText("Comenzado timbrado");
        logger.appendText("-------------------------------------------------------------------------------");

        int okCounter = 0;
        int errorCounter = 0;

        //Sesiones de conexión por versión de CFDI:
        String sessionV40 = null;
        // Opened lazily and reused for the whole list: three 4.0 settlements and two 3.3
        // settlements lead to just two connections.
        String sessionV33 = null;

        try {

            for (int i = 0; i < settlements.size(); i++) {
                CalculoFiniquitoDto settlement = (CalculoFiniquitoDto) settlements.get(i);
                try {

                    logger.appendText(Integer.toString(i + 1) + " de " + Integer.toString(total) + ". Ejecutando para: " + settlement.getEmpleadoNumero() + " - " + settlement.getPersonaNombre());

                    //Si esta reemplazando un comprobante previamente timbrado:
                    CfdiCanceladoNominaDto oldCfdi = null;

                    //Si aún no tiene comprobante asignado, lo crea:
                    if (settlement.getIngresoId() == 0) {
                        logger.appendText("Creando comprobante de ingreso en el sistema...");

                        // A non-null result is the CFDI being replaced; with null, 0 is saved as
                        // the previous document id, and no cancellation happens after stamping.
                        oldCfdi = AnioConfig.createIngreso(panel.getAppContext(), settingsMap, settlement.getEmpleadoId(), logger);

                        //Lo asigna al finiquito:
                        settlement.setIngresoId(panel.getCalculoService().saveIngresoId(settlement.getId(), oldCfdi != null ? oldCfdi.getIngresoId() : 0, useCfdi40));
                        // This label later decides which session the settlement is stamped with.
                        settlement.setIngresoModalidad(useCfdi40 ? "CFDI 4.0" : "CFDI 3.3");
                    }

                    //Ahora lo timbra, si aún no ha sido timbrado:
                    if (settlement.getIngresoXmlId() == 0) {
                        String sessionId = null;
                        if (cfdiVersion == 1) {
                            // Any modality other than exactly "CFDI 3.3", including null, uses the
                            // 4.0 session.
                            if ("CFDI 3.3".equals(settlement.getIngresoModalidad())) {
                                if (sessionV33 == null) {
                                    logger.appendText("Conectando v3.3...");
                                    sessionV33 = CfdiSatHelper.resolveSessionId(panel.getCalculoService(), logger, "CFDI 3.3");
                                }
                                sessionId = sessionV33;
                            } else {
                                if (sessionV40 == null) {
                                    logger.appendText("Conectando v4.0...");
                                    sessionV40 = CfdiSatHelper.resolveSessionId(panel.getCalculoService(), logger, "CFDI 4.0");
                                }
                                sessionId = sessionV40;
                            }
                        }

                        logger.appendText("Timbrando finiquito ...");
                        Object[] stampSuccess = null;

                        try {
                            stampSuccess = panel.getCalculoService().stampCfdi(settlement.getIngresoId(), sessionId);
                        } catch (SatGeneralError ax) {
                            // CalculoTask runs on the Swing thread through invokeAndWait, which
                            // blocks this worker until it finishes; unless it was cancelled, its
                            // file is read and stamped with stampFromXml.
                            CalculoTask task = new CalculoTask(panel.getAppContext());
                            SwingInvoker.invokeAndWait(new ActionTaskRunner(this, task));
                            if (!task.isCancelled()) {
                                File file = task.getFile();

                                try {
                                    byte[] xml = FileUtils.readFileToByteArray(file);
                                    stampSuccess = panel.getCalculoService().stampFromXml(settlement.getIngresoId(), xml);
                                } catch (IOException ax2) {
                                    ax2.printStackTrace();
                                    // A read failure is rethrown unchecked, so the outer catch
                                    // counts this settlement as an error.
                                    throw new RuntimeException(ax2);
                                }
                            }
                        }

                        // Null when the CalculoTask was cancelled; continue skips okCounter, so
                        // such a settlement counts as neither OK nor error. For example, 4
                        // settlements with one cancel log OK 3 and ERROR 0.
                        if (stampSuccess == null) {
                            logger.appendText("El comprobante existe timbrado en el SAT, pero se debe asignar manualmente");
                            continue;
                        } else {
                            // As read here, the result holds the new XML id at index 0, the folio
                            // fiscal at 1, the serie at 2 and the folio at 3.
                            Integer newXmlId = (Integer) stampSuccess[0];
                            String folioFiscal = stampSuccess[1].toString();
                            String serie = stampSuccess[2].toString();
                            String folio = stampSuccess[3].toString();

                            logger.appendText("Recibo timbrado exitosamente con el folio fiscal: " + folioFiscal);

                            settlement.setIngresoXmlId(newXmlId);
                            settlement.setIngresoSerie(serie);
                            settlement.setIngresoFolio(folio);
                            settlement.setIngresoUuid(folioFiscal);
                            // The DTO is changed on this worker thread and then queued to the
                            // Swing thread, which refreshes the table row.
                            SwingInvoker.invokeLater(new FiniquitoUpdateTask(this, settlement));

                            if (oldCfdi != null && "Vigente".equals(oldCfdi.getIngresoStatus())) {  //Cancela el comprobante sustituido, si aun es vigente en el sistema.
                                logger.appendText("Cancelando el CFDI sustituido: " + oldCfdi.getIngresoUuid());
                                try {
                                    // The new folio fiscal and the same session id are passed. A
                                    // failure here is only logged, so the settlement still counts
                                    // as OK.
                                    panel.getCalculoService().cancelCfdi(oldCfdi.getIngresoId(), oldCfdi.getMotivo(), folioFiscal, false, sessionId);
                                } catch (Exception ax) {
                                    logger.appendText("Error al cancelar: " + MonthNames.formatError(ax));
                                    logger.appendText("Intente cancelarlo desde la pantalla de comprobantes emitidos");
                                }
                            }
                        }
                    } else {
                        // Already-stamped settlements make no service call and still count as OK.
                        logger.appendText("El CFDI ya fue timbrado");
                    }


                    okCounter++;
                } catch (SatGeneralError ex) {
                    // Service errors of type SatGeneralError are logged but counted as OK, unlike any
                    // other exception.
                    logger.appendText(MonthNames.formatError(ex));
                    // The stampCfdi handler does not catch a SatGeneralError raised by
                    // stampFromXml or by any other call in this try, so such errors arrive here.
                    okCounter++;
                } catch (Exception ex) {
                    // Any other exception aborts only this settlement; the loop continues with the
                    // next.
                    ex.printStackTrace();
                    logger.appendText("ERROR: " + MonthNames.formatError(ex));
                    errorCounter++;
                } finally {
                    logger.appendText("-------------------------------");
                }
            }
        } finally {
            try {
                if (sessionV33 != null) {
                    logger.appendText("Deconectando v3.3...");
                    panel.getCalculoService().disconnect(sessionV33);
                }

                if (sessionV40 != null) {
                    logger.appendText("Deconectando v4.0...");
                    panel.getCalculoService().disconnect(sessionV40);
                }
            } finally {
                // Totals sit in the innermost finally, so they are logged even if a disconnect
                // throws.
                logger.appendText("-------------------------------------------------------------------------------");
                logger.appendText("Proceso de timbrado terminado");
                logger.appendText("OK: " + okCounter);
                logger.appendText("ERROR: " + errorCounter);
                logger.clearArea();
            }
        }
    }
}
