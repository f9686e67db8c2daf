/*
 * Re-evaluates the cancel action's enabled state once a table selection settles; events still
 * adjusting, such as during a mouse drag, are skipped so the check is not repeated for every step.
 */
package com.belnovio.cofac.Con.finiquito;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnabledListener implements ListSelectionListener {
    final CancelarAction owner;

    SelectionEnabledListener(CancelarAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        if (e.getValueIsAdjusting()) {
            return;
        }

        owner.setEnabled(owner.isEnabledAfterAction());
    }
}
