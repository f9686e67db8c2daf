/*
 * Menu action that adds a new fees-receipt CFDI. init sets the enabled state from checkEnabled and
 * sets the label and tooltip, and doAction forwards to the factory's addFeesReceipt.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public final class AddHonorariosAction extends DefaultAction {
    final CfdiActionFactory cfdiPanel;

    protected AddHonorariosAction(CfdiActionFactory cfdiPanel) {
        super();
        this.cfdiPanel = cfdiPanel;
    }

    public void init() {
        // The enabled state is fixed once here, because this action registers no observer or
        // selection listener.
        setEnabled(checkEnabled());
        this.putValue(Action.NAME, "Agregar R. Honorarios");
        this.putValue(Action.SHORT_DESCRIPTION, "Agregar nuevo CFDI de recibo de honorarios");
    }

    protected void doAction(ActionEvent e) {
        cfdiPanel.addFeesReceipt();
    }
}
