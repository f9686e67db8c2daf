/*
 * Menu action for adding a credit note CFDI (credit note, return, discount or rebate). init sets
 * the enabled state, label and tooltip, and doAction delegates to the factory's addCreditNote.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

public final class CreditNoteAction extends DefaultAction {
    final CfdiActionFactory controller;

    protected CreditNoteAction(CfdiActionFactory controller) {
        this.controller = controller;
    }

    public void init() {
        setEnabled(checkEnabled());
        putValue(NAME, "Agregar Nota de Crédito (nc, devo, desc, bon)");
        putValue(SHORT_DESCRIPTION, "Agregar nuevo CFDI de nota de crédito (nota de crédito, devolución, descuento, bonificación)");
    }

    protected void doAction(ActionEvent event) {
        controller.addCreditNote();
    }
}
