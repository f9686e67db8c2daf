/*
 * Background job that emails the CFDI of each given settlement and logs progress to a text dialog.
 * For each one it looks up the worker's address and falls back to the person's default employee
 * record. It then sends through the calculation service and, if none was stored, copies the
 * address onto the settlement DTO. A failure on one settlement is logged and counted, and the loop
 * moves on to the next. Summary counts are written at the end, even if an exception escapes the
 * loop.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.accounting2.MonthNames;
import com.belnovio.cofac.dialogs.TextDialog;
import com.belnovio.cofac.dto.empresa.PersonaDto;
import com.belnovio.cofac.dto.empresa.nominas.CalculoFiniquitoDto;
import com.belnovio.common.querier.Filter;
import com.belnovio.common.querier.FilterFactory;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

class SendCfdiEmailTask implements Runnable {

    final List settlements;
    final TextDialog logger;
    /**
     * Passed unchanged as the first argument of sendCfdi; the task itself never interprets it.
     */
    final int sendMode;
    final SettlementCalcView panel;

    SendCfdiEmailTask(SettlementCalcView panel,
                      List settlements,
                      TextDialog logger,
                      int sendMode) {
        this.panel = panel;
        this.settlements = settlements;
        this.logger = logger;
        this.sendMode = sendMode;
    }

    public void run() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The printed total is the list size, not the number sent: 5 settlements with 2 failures
        // print 5, then 3 successes and 2 errors.
        int total = settlements.size();
        int okCounter = 0;
        int errorCounter = 0;

        String session = null;

        try {
            for (int i = 0; i < settlements.size(); i++) {
                CalculoFiniquitoDto settlement = (CalculoFiniquitoDto) settlements.get(i);

                try {

                    logger.appendText(Integer.toString(i + 1) + " de " + Integer.toString(total) + ". Ejecutando para: " + settlement.getEmpleadoNumero() + " - " + settlement.getPersonaNombre());
                    PersonaDto trabajador = panel.getTimbradoService().findPersona(FilterBuilder.filterById(settlement.getPersonaId()));
                    // trimToNull turns a blank or whitespace-only address into null, so such a
                    // value triggers the fallback lookup.
                    String correo = StringUtils.trimToNull(trabajador.getClienteCorreoVentas());

                    //Si no está en la persona, toma el del empleado predeterminado:
                    if (correo == null) {
                        // The fallback queries the employee whose persona_id matches this
                        // settlement and whose predeterminado flag is true, and trims its address
                        // the same way.
                        correo = StringUtils.trimToNull(panel.getTimbradoService().findEmployee(Arrays.asList(new Filter[]{
                                FilterFactory.eq("e.persona_id", Integer.valueOf(settlement.getPersonaId())),
                                FilterFactory.eq("e.predeterminado", Boolean.TRUE)
                        })).getCorreoElectronico());
                    }

                    // When both lookups give nothing, the throw jumps to the catch below, so
                    // sendCfdi is skipped and the settlement counts as an error.
                    if (correo == null) {
                        throw new RuntimeException("El empleado: " + trabajador.getNombre() + " no posee correo electrónico");
                    }

                    logger.appendText("Enviando el CFDI de nómina a la dirección: " + correo);
                    panel.getCalculoService().sendCfdi(sendMode, settlement.getIngresoId(), correo, null, null);

                    //Registra la dirección de envío si el comprobante aún no la tiene:
                    if (StringUtils.trimToNull(settlement.getIngresoEnviado()) == null) {
                        logger.appendText("Actualizando dirección de envio en el comprobante...");
                        settlement.setIngresoEnviado(correo);
                    }

                    okCounter++;
                } catch (Exception ax) {
                    logger.appendText("ERROR. " + MonthNames.formatError(ax));
                    errorCounter++;
                } finally {
                    logger.appendText("TERMINADO");
                    logger.appendText("-------------------------------------------------------------------------------");
                }

            }
        } finally {
            try {
                if (session != null) {
                    logger.appendText("Deconectando del SAT...");
                    panel.getCalculoService().disconnect(session);
                }
            } finally {
                // These summary lines sit in the innermost finally, so they are written even if
                // disconnecting throws.
                logger.appendText("Total de comprobantes enviados: " + total);
                logger.appendText("Exitosamente: " + okCounter);
                logger.appendText("Erróneas: " + errorCounter);
                logger.clearArea();
            }
        }
    }
}
