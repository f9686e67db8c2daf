package com.belnovio.cofac.ui.mesas.correo;

import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.dto.empresa.ventas.TicketTemporalDto;
import com.belnovio.cofac.report.DataService;

public class TicketTemporalEmailContent implements EmailContent {

    TicketTemporalDto ticket;
    
    public TicketTemporalEmailContent(TicketTemporalDto ticket) {
        this.ticket = ticket;
    }
    
    @Override
    public String fileName(DataService dataService) {
        // The folio is used even when folioi is zero or less.
        return "ticket_"+ticket.getFolio();
    }

    @Override
    public String recipientEmail(DataService dataService) {
        // A clienteId of zero or less means there is no client, so the recipient is null.
        if(ticket.getClienteId()>0){
            return dataService.getPersona(FilterBuilder.filterById(ticket.getClienteId())).getClienteCorreoVentas();
        }
        return null;
    }

    @Override
    public String subject(DataService dataService) {
        // With isRemision true and folioi 0 this yields "Envío de Ticket de Remisión Pendiente".
        // Otherwise the folio is shown.
        return "Envío de Ticket de "+(ticket.isRemision()?"Remisión ":"Venta ")+(ticket.getFolioi()>0?ticket.getFolio():"Pendiente");
    }

    @Override
    public String body(DataService dataService) {
        return "Se adjunta ticket de "+(ticket.isRemision()?"remisión":"venta");
    }

    
}
