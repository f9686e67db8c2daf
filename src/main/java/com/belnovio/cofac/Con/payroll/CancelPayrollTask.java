/*
 * Runs on a worker thread and cancels each payroll CFDI in the given list through
 * owner.stampingService, reporting progress to a TextAreaDialog. For each cancellation, the record
 * and the returned cancellation DTO go to ReplaceNominaPojoTask through SwingInvoker.invokeLater.
 * The run counts successes and failures, and it always ends by logging a summary and enabling the
 * dialog's close control.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.aux.error.SatGeneralError;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.dto.empresa.nominas.CfdiCanceladoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiNominaDto;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.SwingInvoker;

import java.util.List;

class CancelPayrollTask implements Runnable {
    /**
     * A raw list; each element is cast to CfdiNominaDto before the per-record try, so an element
     * of another type ends the whole loop, though the summary below is still written.
     */
    final List records;
    final TextAreaDialog logger;
    final String motivo;

    final PayrollCfdiDialog owner;

    CancelPayrollTask(PayrollCfdiDialog owner, List records, TextAreaDialog logger, String motivo) {
        this.owner = owner;
        this.records = records;
        this.logger = logger;
        this.motivo = motivo;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        final int totalFilas = records.size();

        logger.onMessage("Comenzado cancelación de timbrado de nómina");
        logger.onMessage("-------------------------------------------------------------------------------");
        int exitosos = 0;
        int fallidos = 0;

        try {
            for (int index = 0; index < records.size(); index++) {
                CfdiNominaDto selected = (CfdiNominaDto) records.get(index);
                try {
                    // The position is shown 1-based, so the third of ten records logs "3 de 10".
                    logger.onMessage(Integer.toString(index + 1) + " de " + Integer.toString(totalFilas) + ". Ejecutando para: " + selected.getEmpleadoNumero() + " - " + selected.getPersonaNombre());

                    final String serieFolio = CfdiReportUtils.buildDocumentLabel(selected.getIngresoSerie(), selected.getIngresoFolio(), selected.getIngresoUuid());

                    logger.onMessage("Serie/Folio: " + serieFolio);

                    final CfdiCanceladoNominaDto canceladoDto = owner.stampingService.findCfdiCanceladoNomina(selected.getId(), motivo);
                    logger.onMessage("Cancelación realizada exitosamente");

                    // The row update is passed to SwingInvoker.invokeLater instead of touching the
                    // table from this worker thread.
                    SwingInvoker.invokeLater(new ReplaceNominaPojoTask(this, selected, canceladoDto));
                    exitosos++;
                } catch (SatGeneralError error) {
                    logger.onMessage(CatalogConstants.errorMessage(error));
                    exitosos++;
                } catch (Exception error) {
                    logger.onMessage("ERROR: " + CatalogConstants.errorMessage(error));
                    fallidos++;
                } finally {
                    logger.onMessage("-------------------------------");
                }
            }
        } finally {
            logger.onMessage("-------------------------------------------------------------------------------");
            logger.onMessage("Proceso de cancelación terminado");
            logger.onMessage("OK: " + exitosos);
            logger.onMessage("ERROR: " + fallidos);
            logger.enableClose();
        }
    }
}
