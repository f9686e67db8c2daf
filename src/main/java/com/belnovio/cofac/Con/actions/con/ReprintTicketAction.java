/*
 * Reprints the sale ticket by calling the panel's printTicket; init sets only the name and
 * tooltip, with no icon and no enablement hooks.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class ReprintTicketAction extends DefaultAction {

    final TicketSalesPanel owner;

    ReprintTicketAction(TicketSalesPanel owner) {
        this.owner = owner;
    }

    public void init() {
        putValue(NAME, "Reimprimir Ticket");
        putValue(SHORT_DESCRIPTION, "Reimprimir el ticket de venta");
    }

    protected void doAction(ActionEvent e) {
        owner.printTicket();
    }

}
