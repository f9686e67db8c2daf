/*
 * Action that opens the PTU data editor for one employee of a PTU options dialog, enabled only
 * when exactly one employee row is selected.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class ModifyPtuAction extends DefaultAction {

    final PtuOptionsDialog owner;

    ModifyPtuAction(PtuOptionsDialog owner) {
        this.owner = owner;
        super();
    }

    @Override
    protected void init() {
        putValue(NAME, "Modificar");
        putValue(SHORT_DESCRIPTION, "Modificar la información para recibir PTU");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/user_edit.png"));
        // The enabled state is computed from the current selection before the listener is added;
        // afterwards selection changes go to EditEmployeeSelectionListener.
        setEnabled(checkEnabled());

        owner.getEmployeeTable()
                .getSelectionModel()
                .addListSelectionListener(new EditEmployeeSelectionListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        return owner.getEmployeeTable().getSelectedRowCount() == 1;
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.editEmployee();
    }
}
