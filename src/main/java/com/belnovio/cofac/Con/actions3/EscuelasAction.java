/*
 * Action that adds a school CFDI by delegating to the factory's addSchoolReceipt. init must run
 * first to set its label, its description and its initial enabled state from checkEnabled.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public final class EscuelasAction extends DefaultAction {

    protected EscuelasAction(CfdiActionFactory owner) {
        this.owner = owner;
    }

    public void init() {
        setEnabled(checkEnabled());
        putValue(Action.NAME, "Agregar Escuelas");

        putValue(Action.SHORT_DESCRIPTION, "Agregar nuevo CFDI de escuelas");
    }
    final CfdiActionFactory owner;

    protected void doAction(ActionEvent ae) {
        owner.addSchoolReceipt();
    }

}
