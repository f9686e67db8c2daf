/*
 * Once a list selection change settles, asks the remove-employee action whether it should be
 * enabled and applies the result; events fired mid-adjustment are ignored.
 */
package com.belnovio.cofac.Con.finiquito;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class RemoveEmployeeEnabledListener implements ListSelectionListener {
    final RemoveEmployeeAction action;

    RemoveEmployeeEnabledListener(RemoveEmployeeAction action) {
        this.action = action;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            action.setEnabled(action.isEnabledAfterAction());
        }
    }
}
