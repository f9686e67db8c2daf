package com.belnovio.cofac.dialogs;

import com.belnovio.cofac.dialogs.base.DialogAction;

/**
 * Acción para EmployeeSelectorDialog.
 */
class SelectionEnabledAction extends DialogAction {

  final EmployeeSelectorDialog owner;

  SelectionEnabledAction(EmployeeSelectorDialog owner) {
    // init() may run during super construction and needs the owner
    this.owner = owner;
    super(owner);
  }

  /**
   * Enables itself from the list selection instead of keeping the base action's initial state.
   */
  @Override
  protected void init() {
    super.init();
    setEnabled(false);
    owner.employeeList.addListSelectionListener(
        new CheckEnabledListener(this));
  }

  @Override
  protected boolean checkEnabled() {
    // Any selected row enables it; getSelectedIndex() returns -1 when nothing is selected.
    return owner.employeeList.getSelectedIndex() >= 0;
  }

}
