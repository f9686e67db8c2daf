/*
 * A menu entry labelled "Cliente" that hands the change of the sale's customer to the sales panel
 * it was built with. It adds no enable rule of its own.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

/**
 * Esta Action permite modificar el cliente de la venta.
 * 
 */
final class ChangeCustomerAction extends DefaultAction  {

    final TicketSalesPanel view;
    
    ChangeCustomerAction(TicketSalesPanel view) {
        this.view = view;
    }
    
    @Override
    public void init() {
        putValue(NAME, "Cliente");
        putValue(SHORT_DESCRIPTION, "Modificar el cliente de la venta");
    }

    @Override
    protected void doAction(ActionEvent e) {
        // The panel is expected to work out which sale is being changed.
        view.changeCliente();
    }
}
