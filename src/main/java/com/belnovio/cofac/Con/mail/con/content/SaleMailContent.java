/*
 * Builds the email for one VentaDto held since construction. The attachment name, subject and body
 * come from the folio, folioi and remission flag. Only recipientEmail uses the CatalogoDao, to
 * look up the client's sales email.
 */
package com.belnovio.cofac.Con.mail.con.content;

import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.report.CatalogoDao;

public class SaleMailContent implements MailContent {

    /**
     * Read at every call, so changes made to this VentaDto after construction show up in the next
     * texts built.
     */
    VentaDto venta;
    
    public SaleMailContent(VentaDto venta) {
        this.venta = venta;
    }
    
    @Override
    public String fileName(CatalogoDao dataService) {
        // The "ticket_" prefix is shared with TicketTemporalEmailContent.
        return "ticket_"+venta.getFolio();
    }

    @Override
    public String recipientEmail(CatalogoDao dataService) {
        // A clienteId of zero or less means there is no client, so null is returned instead of a
        // lookup.
        if(venta.getClienteId() > 0){
            return dataService.findPersona(FilterBuilders.byId(venta.getClienteId())).getClienteCorreoVentas();
        }
        return null;
    }

    @Override
    public String subject(CatalogoDao dataService) {
        // The folio is shown only when folioi is positive, otherwise "Pendiente".
        return "Envío de Ticket de "+(venta.isRemision()?"Remisión ":"Venta ")+(venta.getFolioi()>0?venta.getFolio():"Pendiente");
    }

    @Override
    public String body(CatalogoDao dataService) {
        // A remission gives "Se adjunta ticket de remisión", anything else "Se adjunta ticket de
        // venta"; the folio never appears in the body.
        return "Se adjunta ticket de "+(venta.isRemision()?"remisión":"venta");
    }

    
}
