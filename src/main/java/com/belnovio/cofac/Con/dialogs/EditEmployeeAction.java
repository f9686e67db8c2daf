/*
 * "Editar" button action for the employee selector. It is enabled only while a list row is
 * selected, and it opens the selected employee in the dialog's editor.
 */
package com.belnovio.cofac.Con.dialogs;

import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.Con.base.AcceptAction;

import java.awt.event.ActionEvent;

class EditEmployeeAction extends AcceptAction {

    final EmployeeSelectorDialog dialog2;

    EditEmployeeAction(EmployeeSelectorDialog dialog) {
        super(dialog);
        this.dialog2 = dialog;
    }

    @Override
    protected void init() {
        // The initial state mirrors the current selection, so an empty selection leaves the button
        // disabled.
        setEnabled(checkEnabled());

        putValue(NAME, "Editar");
        putValue(SHORT_DESCRIPTION, "Modificar la información del empleado seleccionado");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));

        // Re-evaluates enablement whenever the selection changes. This needs employeeList to exist
        // by the time init runs.
        dialog2.employeeList.addListSelectionListener(new SelectionEnabler2(this));
    }

    @Override
    protected boolean checkEnabled() {
        int selected = dialog2.employeeList.getSelectedIndex();
        // getSelectedIndex returns -1 when nothing is selected, so any index of 0 or more enables
        // the action.
        return selected >= 0;
    }

    @Override
    protected void doAction(ActionEvent e) {
        // Safe to index the list here only because the action is disabled without a selection.
        dialog2.editEmployee();
    }
}
