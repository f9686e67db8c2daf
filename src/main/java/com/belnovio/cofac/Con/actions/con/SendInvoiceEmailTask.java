/*
 * Sends an invoice by email through the sales service and logs the steps on a console. Series and
 * folio are trimmed to empty, so null parts print as nothing. On success, the invoice records the
 * recipient as its sent address if none was set. Any exception is reduced to a one-line console
 * error.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.Con.dialogs.TextAreaDialog;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.util2.CatalogConstants;

import org.apache.commons.lang3.StringUtils;

class SendInvoiceEmailTask implements Runnable {

    final TextAreaDialog console;
    final IngresoDto invoice;
    final String email;
    final int mode;
    final String cc;
    final String bcc;
    final TicketSalesPanel owner;

    SendInvoiceEmailTask(TicketSalesPanel owner, TextAreaDialog console, IngresoDto invoice,
                         String email, int mode, String cc, String bcc) {
        this.owner = owner;
        this.console = console;
        this.invoice = invoice;
        this.email = email;
        this.mode = mode;
        this.cc = cc;
        this.bcc = bcc;
    }

    @Override
    public void run() {
        try {
            console.onMessage("Enviando comprobante " + StringUtils.trimToEmpty(invoice.getSerie())
                    + StringUtils.trimToEmpty(invoice.getFolio()) + " a " + invoice.getPersonaNombre());
            console.onMessage("Correo del cliente: " + email);
            owner.getSalesService().updateIngresoSeries(
                    mode,
                    invoice.getId(), email, cc, bcc);
            // Keeps the first recorded address: sending again to another address does not
            // overwrite a non-null enviado value.
            if (invoice.getEnviado() == null) {
                invoice.setEnviado(email);
            }
            console.onMessage("OK. Comprobante enviado.");
        } catch (Exception e) {
            console.onMessage("ERROR. " + CatalogConstants.errorMessage(e));
        } finally {
            // enableClose runs after both success and error.
            console.enableClose();
        }
    }
}
