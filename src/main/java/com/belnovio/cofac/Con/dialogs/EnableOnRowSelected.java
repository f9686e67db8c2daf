/*
 * Accept action for EmployeeSelectorDialog that registers a selection listener on the employee
 * list. checkEnabled is true while any row index is selected.
 */
package com.belnovio.cofac.Con.dialogs;

import com.belnovio.cofac.Con.base.AcceptAction;

/** Habilita el AcceptAction siempre y cuando la lista tenga un elemento seleccionado.
 */
class EnableOnRowSelected extends AcceptAction {

    final EmployeeSelectorDialog owner;

    EnableOnRowSelected(EmployeeSelectorDialog employeeSelectorDialog) {
        super(employeeSelectorDialog);
        this.owner = employeeSelectorDialog;
    }

    @Override
    protected void init() {
        super.init();
        // The action starts disabled whatever the list's current selection is. This runs after
        // super.init.
        setEnabled(false);
        owner.employeeList.addListSelectionListener(new SelectionEnabler(this));
    }

    @Override
    protected boolean checkEnabled() {
        return owner.employeeList.getSelectedIndex() >= 0;
    }

}
