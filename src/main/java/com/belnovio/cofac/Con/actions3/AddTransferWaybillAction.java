/*
 * Menu action that adds a new waybill CFDI as a transfer through the factory's
 * addCartaPorteTransfer. init sets the enabled state, label and tooltip once.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public final class AddTransferWaybillAction extends DefaultAction {
    final CfdiActionFactory cfdiPanel;

    protected AddTransferWaybillAction(CfdiActionFactory panel) {
        this.cfdiPanel = panel;
    }

    public void init() {
        setEnabled(checkEnabled());
        putValue(Action.NAME, "Agregar Carta Porte 3.1 (Traslado)");
        putValue(Action.SHORT_DESCRIPTION, "Agregar nuevo CFDI de carta porte como traslado");
    }

    protected void doAction(ActionEvent e) {
        cfdiPanel.addCartaPorteTransfer();
    }
}
