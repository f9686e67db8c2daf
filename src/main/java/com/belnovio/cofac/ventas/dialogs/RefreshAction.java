/*
 * Action that makes PrintSaleDialog select its last sale when fired.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class RefreshAction extends DefaultAction {

    final PrintSaleDialog owner;

    RefreshAction(PrintSaleDialog m) {
        super();
        this.owner = m;
    }

    public void init() {
    }

    /**
     * Delegates entirely to the dialog's selectLastSale.
     */
    protected void doAction(ActionEvent ev) {
        owner.selectLastSale();
    }
}
