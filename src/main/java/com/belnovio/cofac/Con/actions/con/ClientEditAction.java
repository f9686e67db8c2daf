/*
 * Menu entry that asks its RemisionTicketReport owner to change the client of the sale. It has no
 * enabled-state logic of its own and is one of the two items in the edit drop-down.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class ClientEditAction extends DefaultAction {

    final RemisionTicketReport owner;

    ClientEditAction(RemisionTicketReport facturaReport) {
        this.owner = facturaReport;
        super();
    }

    @Override
    public void init() {
        this.putValue(NAME, "Cliente");
        this.putValue(SHORT_DESCRIPTION, "Modificar el cliente de la venta");
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.changeCliente();
    }

}
