/*
 * Edit button for EmployeeSelectorDialog: enabled only while the employee list has a selection,
 * and when performed it hands off to the dialog's editEmployee().
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.cofac.dialogs.base.DialogAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class EditEmployeeAction extends DialogAction {

  final EmployeeSelectorDialog owner;

  EditEmployeeAction(EmployeeSelectorDialog owner) {
    // init() may run during super construction and needs the owner
    this.owner = owner;
    super(owner);
  }

  @Override
  protected void init() {
    // The starting state comes from the current selection; later changes are tracked by the
    // SelectionEnabledListener registered below.
    setEnabled(checkEnabled());
    putValue(javax.swing.Action.NAME, "Editar");
    putValue(javax.swing.Action.SHORT_DESCRIPTION,
        "Modificar la información del empleado seleccionado");
    putValue(javax.swing.Action.SMALL_ICON,
        ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));
    // Needs employeeList to exist already, so this action must be built after the list;
    // createContentPanel creates the list before this button.
    owner.employeeList.addListSelectionListener(
        new SelectionEnabledListener(this));
  }

  @Override
  protected boolean checkEnabled() {
    // With no selection getSelectedIndex returns -1, which disables the action.
    return owner.employeeList.getSelectedIndex() >= 0;
  }

  @Override
  protected void doAction(ActionEvent ae) {
    owner.editEmployee();
  }

}
