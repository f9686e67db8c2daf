/*
 * Action that calls owner.editDeduccion, enabled only while exactly one deducciones row is
 * selected. init sets the starting state, label and icon, and listens to the deducciones table's
 * selection model.
 */
package com.belnovio.cofac.cfdi.payment;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class EditDeduccionAction extends DefaultAction {

    final PartidasPanel2 owner;

    EditDeduccionAction(PartidasPanel2 owner) {
        this.owner = owner;
    }

    public void init() {
        setEnabled(checkEnabled());
        putValue(Action.NAME, "Editar");
        putValue(Action.SHORT_DESCRIPTION, "Modificar la información de la deducción");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));
        owner.deduccionesTable.getSelectionModel().addListSelectionListener(new SelectionEnablerListener(this));
    }

    protected void doAction(ActionEvent e) {
        owner.editDeduccion();
    }

    @Override
    protected boolean checkEnabled() {
        // Zero or several selected rows disable the action.
        return owner.deduccionesTable.getSelectedRowCount() == 1;
    }
}
