/*
 * Keeps a CancelCalcAction's enabled state in step with a list selection by rerunning the action's
 * own checkEnabled when the selection changes.
 */
package com.belnovio.cofac.Con.payroll;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class CancelCalcSelectionListener implements ListSelectionListener {

    CancelCalcSelectionListener(final CancelCalcAction action) {
        this.action = action;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Skips events fired while a selection is still being dragged, so the check runs once per
        // settled change.
        if (!e.getValueIsAdjusting()) {
            this.action.setEnabled(this.action.checkEnabled());
        }
    }

    final CancelCalcAction action;
}
