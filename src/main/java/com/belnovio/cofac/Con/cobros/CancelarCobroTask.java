/*
 * Background job that cancels a collection record and writes progress lines to a TextAreaDialog.
 * It reopens the record through the record service, reloads it by id, and on the Swing thread
 * replaces the table row and reselects it. For any reason other than the catalog's
 * ISSUED_WITH_ERRORS_RELATED entry, it then cancels the issued CFDI. For that reason it only
 * prints the manual substitution steps. Errors are written to the dialog rather than thrown.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.aux.catalog.CancelReasonCatalog;

class CancelarCobroTask implements Runnable {
    final TextAreaDialog panel;
    final String motivo;
    final CobroRealizadoDto cobro;
    final int row;
    final CobroRealizadoEditor owner;

    CancelarCobroTask(CobroRealizadoEditor owner, TextAreaDialog panel, String motivo, CobroRealizadoDto cobro, int row) {
        this.owner = owner;
        this.panel = panel;
        this.motivo = motivo;
        this.cobro = cobro;
        this.row = row;
    }

    public void run() {
        try {
            // The half-second pause comes before any message. An interrupt only prints its trace
            // and the job continues.
            Thread.sleep(500);
        } catch (final InterruptedException e) {
            e.printStackTrace();
        }
        panel.onMessage("Comenzando la cancelación por motivo " + motivo + "...");
        try {
            panel.onMessage("Eliminando asociación del ingreso realizado con el CFDI de Pago...");
            owner.getRecordService().reopenPagoRealizado(cobro.getId());
            // The record is reloaded after reopening so the table shows the service's updated
            // state rather than the old cobro.
            final CobroRealizadoDto dto = owner.getCatalogoDao().findCobroRealizado(FilterBuilders.byId(cobro.getId()));
            final int selectedRow = row;
            // invokeAndWait blocks this worker until the table refresh finishes on the Swing
            // thread, so the later messages follow the refresh. row must still be a valid index in
            // the table.
            SwingInvoker.invokeAndWait(new Runnable() {
                public void run() {
                    owner.getTable().getPojoModel().updatePojo(dto);
                    owner.getTable().clearSelection();
                    owner.getTable().setRowSelectionInterval(selectedRow, selectedRow);
                }
            });
            // For this reason the CFDI is not cancelled here; the messages in the else branch list
            // the manual substitution steps instead.
            if (!CancelReasonCatalog.ISSUED_WITH_ERRORS_RELATED.getName().equals(motivo)) {
                panel.onMessage("Cancelando CFDI timbrado con folio: " + cobro.getEmitidoSerieFolio());
                owner.getRecordService().cancelIngresoMotivo(cobro.getEmitidoId(), motivo, "", false);
                panel.onMessage("Comprobante cancelado satisfactoriamente");
            } else {
                panel.onMessage("Ahora debe modificar el ingreso realizado, crear el CFDI de pago y timbrarlo.");
                panel.onMessage("No olvidar indicar como cfdi relacionado con tipo 04-Sustitución el que vamos a cancelar.");
                panel.onMessage("Posteriormente ir a comprobantes emitidos, buscar el cfdi que vamos a cancelar");
                panel.onMessage("y ejecutar la cancelación indicando como sustitución el nuevo cfdi de pago.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            panel.onMessage("ERROR: " + CatalogConstants.errorMessage(e));
            panel.onMessage("---------------------------------------------------------------");
        } finally {
            // The closing message and enableClose always run, after success or failure.
            panel.onMessage("Cancelación terminada");
            panel.enableClose();
        }
    }
}
