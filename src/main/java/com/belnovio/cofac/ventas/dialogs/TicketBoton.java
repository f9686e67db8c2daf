/*
 * Button labelled with the ticket's toString. It keeps the ticket so TicketsProcesoDialog's
 * listener can take it from the event source.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.ventas.TicketTemporalDto;

import javax.swing.JButton;

final class TicketBoton extends JButton {

    TicketTemporalDto ticket;
    final TicketsProcesoDialog owner;

    TicketBoton(TicketsProcesoDialog owner, TicketTemporalDto ticket) {
        super(ticket.toString());
        this.owner = owner;
        this.ticket = ticket;
    }

}
