/*
 * Action with an empty init, so it has no name, tooltip or icon of its own. Performing it calls
 * applyQuantity on the owning ExchangeReturnDialog.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class SetFirstModeAction extends DefaultAction {

    final ExchangeReturnDialog owner;

    SetFirstModeAction(ExchangeReturnDialog owner) {
        this.owner = owner;
    }

    @Override
    public void init() {
    }

    @Override
    protected void doAction(ActionEvent e) {
        this.owner.applyQuantity();
    }
}
