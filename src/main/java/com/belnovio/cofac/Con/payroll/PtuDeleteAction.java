/*
 * "Eliminar" action for the employee table of a PtuOptionsDialog. It is enabled while at least one
 * row is selected, and it hands removal to the owner's deleteSelectedEmployees.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class PtuDeleteAction extends DefaultAction {
    final PtuOptionsDialog owner;

    PtuDeleteAction(PtuOptionsDialog owner) {
        this.owner = owner;
    }

    protected void init() {
        this.putValue(Action.NAME, "Eliminar");
        this.putValue(Action.SHORT_DESCRIPTION, "Eliminar el/los empleado/s de la identificación realizada");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/user_delete.png"));

        // The state is set before the listener is attached, so it is correct before the first
        // selection event arrives.
        setEnabled(checkEnabled());
        owner.getEmployeeTable().getSelectionModel().addListSelectionListener(new SelectionEnabledListener4(this));
    }

    @Override
    protected boolean checkEnabled() {
        return owner.getEmployeeTable().getSelectedRowCount() > 0;
    }

    protected void doAction(ActionEvent event) {
        owner.deleteSelectedEmployees();
    }
}
