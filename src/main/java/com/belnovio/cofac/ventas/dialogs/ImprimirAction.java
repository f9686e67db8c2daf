/*
 * Action that asks PaymentsPanel to print a ticket; init supplies its label, tooltip and printer
 * icon, and each trigger delegates to owner.printTicket.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Acción para imprimir a un ticket
 */
final class ImprimirAction extends DefaultAction {
    /**
     * Propietario
     */
    final PaymentsPanel owner;

    ImprimirAction(PaymentsPanel owner) {
        super();
        this.owner = owner;
    }

    public void init() {

        putValue(NAME, "Imprimir");
        putValue(SHORT_DESCRIPTION, "Imprimir a un ticket");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/printer.png"));
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.printTicket();
    }
}
