/*
 * Keeps the owning action's enabled state in step with a list selection, rechecking the action's
 * own test after each settled selection change.
 */
package com.belnovio.cofac.Con.payroll;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnabledListener3 implements ListSelectionListener {
    final CancelVacationPremiumAction owner;

    SelectionEnabledListener3(CancelVacationPremiumAction action) {
        this.owner = action;
    }

    @Override
    public void valueChanged(final ListSelectionEvent e) {
        // Skips the in-between events fired while the user is still changing the selection.
        if (!e.getValueIsAdjusting()) {
            this.owner.setEnabled(owner.checkEnabled());
        }
    }
}
