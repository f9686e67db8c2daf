/*
 * Keeps AsignarMontoAction's enabled state in step with the accounts table selection by rerunning
 * its checkEnabled.
 */
package com.belnovio.cofac.ventas.dialogs;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class AsignarMontoSelectionListener implements ListSelectionListener {
    final AsignarMontoAction action;

    AsignarMontoSelectionListener(AsignarMontoAction action) {
        this.action = action;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Events fired while the selection is still changing are skipped, so the recheck runs once
        // per final selection.
        if (!e.getValueIsAdjusting()) {
            action.setEnabled(action.checkEnabled());
        }
    }
}
