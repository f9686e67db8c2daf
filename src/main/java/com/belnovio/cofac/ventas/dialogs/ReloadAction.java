/*
 * Action bound to a print-sale dialog that calls its syncTicketField when fired; init does
 * nothing.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class ReloadAction extends DefaultAction {

    final PrintSaleDialog owner;
    ReloadAction(PrintSaleDialog owner) {
        this.owner = owner;
    }

    @Override
    public void init(){
    }
    
    @Override
    protected void doAction(ActionEvent e) {
        owner.syncTicketField();
    }
}
