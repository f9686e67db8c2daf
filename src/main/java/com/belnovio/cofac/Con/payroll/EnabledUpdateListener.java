/*
 * Recomputes the enabled state of an AutoDistributeAction from its checkEnabled result when a list
 * selection settles.
 */
package com.belnovio.cofac.Con.payroll;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class EnabledUpdateListener implements ListSelectionListener {
    final AutoDistributeAction owner;

    EnabledUpdateListener(AutoDistributeAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent event) {
        // Events fired while a selection is still being dragged are skipped, so the check runs
        // once per finished change.
        if (!event.getValueIsAdjusting()) {
            owner.setEnabled(owner.checkEnabled());
        }
    }
}
