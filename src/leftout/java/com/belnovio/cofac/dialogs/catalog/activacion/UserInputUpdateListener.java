/*
 * Calls recalcIntegratedSalary on its IncreaseSalaryDialog each time the user edits the component
 * this listener is attached to.
 */
package com.belnovio.cofac.dialogs.catalog.activacion;

import com.belnovio.common.swing.action.UserInputListener;

import javax.swing.JComponent;

class UserInputUpdateListener implements UserInputListener {
    UserInputUpdateListener(IncreaseSalaryDialog dialog) {
        this.dialog = dialog;
    }

    final IncreaseSalaryDialog dialog;

    @Override
    public void update(JComponent sender) {
        dialog.recalcIntegratedSalary();
    }
}
