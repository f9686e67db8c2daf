/*
 * Menu action that adds a new transfer CFDI through the factory's addTransfer. Its enabled state
 * is set once in init and is not refreshed afterwards.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public final class AddTransferAction extends DefaultAction {
    final CfdiActionFactory cfdiPanel;

    protected AddTransferAction(CfdiActionFactory panel) {
        this.cfdiPanel = panel;
    }

    public void init() {
        setEnabled(checkEnabled());
        putValue(Action.NAME, "Agregar Traslado");
        putValue(Action.SHORT_DESCRIPTION, "Agregar nuevo CFDI de traslado");
    }

    protected void doAction(ActionEvent e) {
        cfdiPanel.addTransfer();
    }
}
