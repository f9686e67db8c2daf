/*
 * Action with an empty init, so it has no name, tooltip or icon of its own. Performing it calls
 * selectPreviousRow on the owning ExchangeReturnDialog.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class SetSecondModeAction extends DefaultAction {

    final ExchangeReturnDialog owner;

    SetSecondModeAction(ExchangeReturnDialog owner) {
        this.owner = owner;
    }

    @Override
    public void init() {
    }

    @Override
    protected void doAction(ActionEvent e) {
        this.owner.selectPreviousRow();
    }
}
