/*
 * Wraps a TicketTemporalDto and, at construction, flattens its address parts into one domicilio
 * string. setTicket replaces only the ticket; domicilio keeps the text built from the first ticket
 * unless setDomicilio is called.
 */
package com.belnovio.cofac.dto.empresa.ventas.support;

import com.belnovio.cofac.dto.empresa.ventas.TicketTemporalDto;

import org.apache.commons.lang3.StringUtils;

public class TicketPedidoSupport {

    TicketTemporalDto ticket;
    String domicilio;

    public TicketPedidoSupport(TicketTemporalDto ticket) {
        this.ticket = ticket;
        // Each part is appended only when StringUtils.isNotBlank holds, with its own prefix. For
        // example, calle Juarez, exterior 12 and colonia Centro, with interior and referencia
        // blank, give "Juarez # 12 Col. Centro". A blank street makes the text start with the next
        // part's prefix, such as " # 12".
        StringBuilder b = new StringBuilder();
        if (StringUtils.isNotBlank(ticket.getDomicilioCalle())) {
            b.append(ticket.getDomicilioCalle());
        }
        if (StringUtils.isNotBlank(ticket.getDomicilioExterior())) {
            b.append(" # ");
            b.append(ticket.getDomicilioExterior());
        }
        if (StringUtils.isNotBlank(ticket.getDomicilioInterior())) {
            b.append(" Int ");
            b.append(ticket.getDomicilioInterior());
        }
        if (StringUtils.isNotBlank(ticket.getDomicilioColonia())) {
            b.append(" Col. ");
            b.append(ticket.getDomicilioColonia());
        }
        if (StringUtils.isNotBlank(ticket.getDomicilioReferencia())) {
            b.append(" - ");
            b.append(ticket.getDomicilioReferencia());
        }
        setDomicilio(b.toString());
    }

    public TicketTemporalDto getTicket() {
        return ticket;
    }

    public void setTicket(TicketTemporalDto ticket) {
        this.ticket = ticket;
    }

    public String getDomicilio() {
        return domicilio;
    }

    public void setDomicilio(String domicilio) {
        this.domicilio = domicilio;
    }
}
