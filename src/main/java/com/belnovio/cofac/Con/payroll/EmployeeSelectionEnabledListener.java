/*
 * Refreshes an EmployeeSelectionAction's enabled flag from its checkEnabled() whenever a list
 * selection change completes; events still adjusting are ignored.
 */
package com.belnovio.cofac.Con.payroll;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class EmployeeSelectionEnabledListener implements ListSelectionListener {

    final EmployeeSelectionAction owner;

    EmployeeSelectionEnabledListener(EmployeeSelectionAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            owner.setEnabled(owner.checkEnabled());
        }
    }
}
