/*
 * Action that runs the owning exchange-return dialog's sale search. init leaves the name, icon and
 * enabled state untouched.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class RefreshAction4 extends DefaultAction {

    final ExchangeReturnDialog owner;

    RefreshAction4(ExchangeReturnDialog owner) {
        super();
        this.owner = owner;
    }

    public void init() {

    }

    protected void doAction(ActionEvent e) {
        owner.searchSale();
    }

}
