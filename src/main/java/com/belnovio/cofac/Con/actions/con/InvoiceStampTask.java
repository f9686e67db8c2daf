/*
 * Stamps one invoice that covers several sales and logs progress on a text-area console. It asks
 * the sales service to generate the CFDI XML for the invoice id. It then copies the returned XML
 * id and UUID onto each VentaDto in the sales list. Whatever the outcome, it unlocks the console
 * and queues a SalesUpdateTask through SwingInvoker.invokeLater so the table rows are refreshed.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.dto.rest.CrearXmlCfdi;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.SwingInvoker;

import java.util.Iterator;
import java.util.List;

class InvoiceStampTask implements Runnable {

    final TextAreaDialog console;
    final IngresoDto invoice;
    /**
     * Raw list, so every element must be a VentaDto: a ClassCastException in the loop is caught as
     * an error, and any earlier elements keep their new values.
     */
    final List sales;
    final TicketSalesPanel owner;

    InvoiceStampTask(TicketSalesPanel owner, TextAreaDialog console, IngresoDto invoice, List sales) {
        this.owner = owner;
        this.console = console;
        this.invoice = invoice;
        this.sales = sales;
    }

    @Override
    public void run() {
        try {
            // Half-second pause before the first message; an interruption is only printed, and
            // stamping goes on.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            console.onMessage("Timbrando comprobante para: " + invoice.getPersonaNombre() + "...");
            console.onMessage("Folio: " + CfdiReportUtils.ingresoLabel(invoice));
            CrearXmlCfdi cfdi = owner.getSalesService().generarXmlCfdi(invoice.getId());
            for (Iterator it = sales.iterator(); it.hasNext(); ) {
                VentaDto dto = (VentaDto) it.next();
                dto.setIngresoXmlId(cfdi.getXmlId());
                dto.setIngresoUuid(cfdi.getUuid());
            }
            console.onMessage("Comprobante timbrado satisfactoriamente con el UUID: " + cfdi.getUuid());
        } catch (Exception e) {
            e.printStackTrace();
            console.onMessage("ERROR: " + CatalogConstants.errorMessage(e));
            console.onMessage("---------------------------------------------------------------");
        } finally {
            console.onMessage("Timbrado terminado");
            console.enableClose();
            // Runs in finally, so the rows are refreshed even when stamping failed.
            SwingInvoker.invokeLater(new SalesUpdateTask(this));
        }
    }
}
