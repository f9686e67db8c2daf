package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.ventas.OrdenServicioDto;
import com.belnovio.cofac.dto.rest.CrearXmlCfdi;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.SwingInvoker;

/**
 * Runnable that stamps the invoice created directly from a service order and copies the resulting
 * XML id and UUID onto the order.
 */
class TimbrarTask implements Runnable {

    final OrdenServicioPanel owner;
    final TextAreaDialog console;
    final IngresoDto invoice;
    final OrdenServicioDto orden;

    TimbrarTask(OrdenServicioPanel owner, TextAreaDialog console, IngresoDto invoice, OrdenServicioDto orden) {
        this.owner = owner;
        this.console = console;
        this.invoice = invoice;
        this.orden = orden;
    }

    @Override
    public void run() {
        try {
            // Waits half a second before starting. An interrupt is only printed, and stamping
            // still runs.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            console.onMessage("Timbrando comprobante para: " + invoice.getPersonaNombre() + "...");
            console.onMessage("Folio: " + CfdiReportUtils.ingresoLabel(invoice));
            CrearXmlCfdi cfdi = owner.getRecordService().generarXmlCfdi(invoice.getId());
            // The order changes only after stamping returns; on error it keeps its values.
            orden.setIngresoXmlId(cfdi.getXmlId());
            orden.setIngresoUuid(cfdi.getUuid());
            console.onMessage("Comprobante timbrado satisfactoriamente con el UUID: " + cfdi.getUuid());
        } catch (Exception e) {
            e.printStackTrace();
            console.onMessage("ERROR: " + CatalogConstants.errorMessage(e));
            console.onMessage("---------------------------------------------------------------");
        } finally {
            console.onMessage("Timbrado terminado");
            console.enableClose();
            // Redraws the order's row on every outcome.
            SwingInvoker.invokeLater(() -> owner.getTable().getPojoModel().updatePojo(orden));
        }
    }
}
