/*
 * Keeps a PtuDeleteAction's enabled state in step with a list selection by asking the action's own
 * checkEnabled each time the selection settles.
 */
package com.belnovio.cofac.Con.payroll;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnabledListener4 implements ListSelectionListener {
    final PtuDeleteAction target;

    SelectionEnabledListener4(PtuDeleteAction target) {
        this.target = target;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Intermediate events fired while a selection is still changing are skipped, so the check
        // runs once per final selection.
        if (!e.getValueIsAdjusting()) {
            target.setEnabled(target.checkEnabled());
        }
    }
}
