/*
 * Action that calls owner.deletePercepcion. It is enabled while at least one percepciones row is
 * selected. init sets the starting state, label and icon, and registers a selection listener on
 * percepcionesTable, so that table must exist before init runs.
 */
package com.belnovio.cofac.cfdi.payment;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class DeletePercepcionAction extends DefaultAction {

    final PartidasPanel2 owner;

    DeletePercepcionAction(PartidasPanel2 owner) {
        this.owner = owner;
    }

    public void init() {
        setEnabled(checkEnabled());
        putValue(Action.NAME, "Eliminar");
        putValue(Action.SHORT_DESCRIPTION, "Quitar la percepción seleccionada");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
        owner.percepcionesTable.getSelectionModel().addListSelectionListener(new SelectionEnablerListener2(this));
    }

    protected void doAction(ActionEvent e) {
        owner.deletePercepcion();
    }

    @Override
    protected boolean checkEnabled() {
        // More than one row may be selected; the owner decides what is removed.
        return owner.percepcionesTable.getSelectedRowCount() > 0;
    }
}
