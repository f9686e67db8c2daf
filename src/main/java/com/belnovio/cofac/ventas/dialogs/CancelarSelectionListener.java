/*
 * Recomputes CancelarAction's enabled state once the movements table selection settles.
 */
package com.belnovio.cofac.ventas.dialogs;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class CancelarSelectionListener implements ListSelectionListener {
    final CancelarAction action;

    CancelarSelectionListener(CancelarAction action) {
        this.action = action;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Events fired while the selection is still changing are ignored, so the status check runs
        // once per final selection.
        if (!e.getValueIsAdjusting()) {
            action.setEnabled(action.checkEnabled());
        }
    }
}
