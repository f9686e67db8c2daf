/*
 * Stamps the invoice for a single sale and logs progress on a text-area console. It asks the sales
 * service to generate the CFDI XML for the invoice id and stores the returned XML id and UUID on
 * the sale. In every case it ends by unlocking the console and queueing a SaleUpdateTask, which
 * puts the sale back into the panel's table.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.dto.rest.CrearXmlCfdi;
import com.belnovio.cofac.util2.CatalogConstants;
import com.belnovio.cofac.util2.CfdiReportUtils;
import com.belnovio.cofac.util2.SwingInvoker;

class SaleStampTask implements Runnable {

    final TextAreaDialog console;
    final IngresoDto invoice;
    final VentaDto sale;
    final TicketSalesPanel owner;

    SaleStampTask(TicketSalesPanel owner, TextAreaDialog console, IngresoDto invoice, VentaDto sale) {
        this.owner = owner;
        this.console = console;
        this.invoice = invoice;
        this.sale = sale;
    }

    @Override
    public void run() {
        try {
            // Short delay before the first message; an interruption is printed and otherwise
            // ignored.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            console.onMessage("Timbrando comprobante para: " + invoice.getPersonaNombre() + "...");
            console.onMessage("Folio: " + CfdiReportUtils.ingresoLabel(invoice));
            CrearXmlCfdi cfdi = owner.getSalesService().generarXmlCfdi(invoice.getId());
            // Set only after generation returns, so a failed call leaves the sale's XML id and
            // UUID as they were.
            sale.setIngresoXmlId(cfdi.getXmlId());
            sale.setIngresoUuid(cfdi.getUuid());
            console.onMessage("Comprobante timbrado satisfactoriamente con el UUID: " + cfdi.getUuid());
        } catch (Exception e) {
            e.printStackTrace();
            console.onMessage("ERROR: " + CatalogConstants.errorMessage(e));
            console.onMessage("---------------------------------------------------------------");
        } finally {
            console.onMessage("Timbrado terminado");
            console.enableClose();
            SwingInvoker.invokeLater(new SaleUpdateTask(this));
        }
    }
}
