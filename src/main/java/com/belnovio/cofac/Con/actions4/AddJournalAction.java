/*
 * Action that adds a journal entry. It takes its license from the owner panel's controller when it
 * is built, and when performed it asks that panel to add a poliza of type 3.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class AddJournalAction extends LicensedAction {
    final PolizaListPanel owner;

    AddJournalAction(PolizaListPanel owner) {
        super(owner.getController().getLicense());
        this.owner = owner;
    }

    @Override
    protected void initialize() {
        putValue(Action.NAME, "Agregar Diario");
        putValue(Action.SHORT_DESCRIPTION, "Agregar nueva póliza de diario");
    }

    @Override
    protected void perform(ActionEvent e) {
        owner.addPoliza(3);
    }
}
