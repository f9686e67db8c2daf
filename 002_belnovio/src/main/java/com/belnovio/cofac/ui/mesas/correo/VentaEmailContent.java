package com.belnovio.cofac.ui.mesas.correo;

import com.belnovio.cofac.accounting2.FilterBuilder;
import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.cofac.report.DataService;

public class VentaEmailContent implements EmailContent {

    VentaDto venta;
    
    public VentaEmailContent(VentaDto venta) {
        this.venta = venta;
    }
    
    @Override
    public String fileName(DataService dataService) {
        // The "ticket_" prefix is shared with TicketTemporalEmailContent.
        return "ticket_"+venta.getFolio();
    }

    @Override
    public String recipientEmail(DataService dataService) {
        // A clienteId of zero or less means there is no client, so null is returned instead of a
        // lookup.
        if(venta.getClienteId() > 0){
            return dataService.getPersona(FilterBuilder.filterById(venta.getClienteId())).getClienteCorreoVentas();
        }
        return null;
    }

    @Override
    public String subject(DataService dataService) {
        // The folio is shown only when folioi is positive, otherwise "Pendiente".
        return "Envío de Ticket de "+(venta.isRemision()?"Remisión ":"Venta ")+(venta.getFolioi()>0?venta.getFolio():"Pendiente");
    }

    @Override
    public String body(DataService dataService) {
        return "Se adjunta ticket de "+(venta.isRemision()?"remisión":"venta");
    }

    
}
