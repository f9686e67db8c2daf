/*
 * Keeps a SelectedRowsAction's enabled flag in step with a list selection model by asking the
 * action's checkEnabled after each settled change.
 */
package com.belnovio.cofac.Con.actions2;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnabler implements ListSelectionListener {

    final SelectedRowsAction owner;

    SelectionEnabler(SelectedRowsAction action) {
        this.owner = action;
    }

    /**
     * Enablement is recomputed only after the selection settles. Events marked as adjusting are
     * ignored.
     */
    public void valueChanged(ListSelectionEvent e) {
        if (e.getValueIsAdjusting()) {
            return;
        }
        // The action decides its own rule through checkEnabled; this listener only applies the
        // result.
        owner.setEnabled(owner.checkEnabled());
    }

}
