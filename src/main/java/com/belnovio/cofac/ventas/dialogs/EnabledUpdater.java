/*
 * Listens to a selection and re-evaluates whether ShowPreCorteAction may run, setting its enabled
 * state from owner.checkEnabled.
 */
package com.belnovio.cofac.ventas.dialogs;

import javax.swing.event.ListSelectionEvent;

class EnabledUpdater implements javax.swing.event.ListSelectionListener {

    final ShowPreCorteAction owner;

    EnabledUpdater(ShowPreCorteAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Events fired while the selection is still being dragged are skipped, so the check runs
        // once per final selection.
        if (!e.getValueIsAdjusting()) {
            owner.setEnabled(owner.checkEnabled());
        }
    }
}
