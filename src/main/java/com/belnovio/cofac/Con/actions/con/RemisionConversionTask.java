/*
 * Background job that converts a list of remissions into sales one at a time. It writes progress
 * lines to a text-area dialog and refreshes each converted row in the owner's table. Failures on
 * single items are reported and skipped, and the dialog is always told that the run ended and
 * allowed to close.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.report.CatalogoDao;
import com.belnovio.cofac.report.RecordService;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.util2.SwingInvoker;
import com.belnovio.cofac.Con.dialogs.TextAreaDialog;

import java.util.List;

class RemisionConversionTask implements Runnable {
    final TextAreaDialog view;
    /**
     * Raw list whose elements are cast to VentaDto. An element of another type fails only its own
     * item inside the inner try.
     */
    final List sales;
    final RemisionTicketReport owner;

    RemisionConversionTask(RemisionTicketReport owner, TextAreaDialog view, List sales) {
        this.owner = owner;

        this.view = view;
        this.sales = sales;
    }

    @Override
    public void run() {
        try {
            // Waits half a second before the first message. An interruption is only printed, and
            // the conversion still runs.
            Thread.sleep(500L);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        view.onMessage("Comenzando la conversión de " + Integer.toString(sales.size()) + "...");
        try {
            final CatalogoDao catalogo = owner.getCatalogoDao();
            final RecordService recordService = owner.getRecordService();
            for (int i = 0; i < sales.size(); i++) {
                final VentaDto remision = (VentaDto) sales.get(i);
                try {
                    view.onMessage(Integer.toString(i + 1) + " de " + Integer.toString(sales.size()) + ". Folio " + remision.getFolio());
                    // The int returned by the record service is used as the id of the newly
                    // created sale, which is then loaded to show its folio.
                    int id = recordService.cancelVentaDevolucion(remision.getId());
                    VentaDto venta = catalogo.findVenta(FilterBuilders.byId(id));
                    view.onMessage("Remisión convertida en la venta: " + venta.getFolio());
                    // The original remission is reloaded after conversion and swapped into the
                    // table model on the Swing event thread. This worker blocks until that update
                    // finishes.
                    final VentaDto remisionConvertida = catalogo.findVenta(FilterBuilders.byId(remision.getId()));
                    SwingInvoker.invokeAndWait(() -> {
                        owner.getTable().getPojoModel().updatePojo(remisionConvertida);
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    view.onMessage("ERROR: " + CatalogConstants.errorMessage(e));
                    view.onMessage("---------------------------------------------------------------");
                }
            }
        } finally {
            view.onMessage("Conversión terminada");
            view.enableClose();
        }
    }
}
