/*
 * Builds the same email texts as SaleMailContent, but from a TicketTemporalDto. A positive client
 * id leads to a CatalogoDao lookup of the client's sales email.
 */
package com.belnovio.cofac.Con.mail.con.content;

import com.belnovio.cofac.util2.FilterBuilders;
import com.belnovio.cofac.dto.empresa.ventas.TicketTemporalDto;
import com.belnovio.cofac.report.CatalogoDao;

public class TicketMailContent implements MailContent {

    TicketTemporalDto ticket;
    
    public TicketMailContent(TicketTemporalDto ticket) {
        this.ticket = ticket;
    }
    
    @Override
    public String fileName(CatalogoDao dataService) {
        // The folio is used even when folioi is zero or less.
        return "ticket_"+ticket.getFolio();
    }

    @Override
    public String recipientEmail(CatalogoDao dataService) {
        // A clienteId of zero or less means there is no client, so the recipient is null.
        if(ticket.getClienteId()>0){
            // The lookup is by id only, and the persona's getClienteCorreoVentas value is returned
            // as it is, null or empty included.
            return dataService.findPersona(FilterBuilders.byId(ticket.getClienteId())).getClienteCorreoVentas();
        }
        return null;
    }

    @Override
    public String subject(CatalogoDao dataService) {
        // With isRemision true and folioi 0 this yields "Envío de Ticket de Remisión Pendiente".
        // Otherwise the folio is shown.
        return "Envío de Ticket de "+(ticket.isRemision()?"Remisión ":"Venta ")+(ticket.getFolioi()>0?ticket.getFolio():"Pendiente");
    }

    @Override
    public String body(CatalogoDao dataService) {
        // With isRemision false the body reads "Se adjunta ticket de venta"; the folio is never
        // part of it.
        return "Se adjunta ticket de "+(ticket.isRemision()?"remisión":"venta");
    }

    
}
