/*
 * Re-evaluates a ManualAssignAction's checkEnabled() and applies the result whenever a list
 * selection change finishes; intermediate adjusting events are skipped.
 */
package com.belnovio.cofac.Con.payroll;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnabledListener implements ListSelectionListener {

    final ManualAssignAction owner;

    SelectionEnabledListener(ManualAssignAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            owner.setEnabled(owner.checkEnabled());
        }
    }
}
