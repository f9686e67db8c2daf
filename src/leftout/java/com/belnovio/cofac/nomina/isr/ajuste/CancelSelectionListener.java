/*
 * Keeps a CancelAction2's enabled state in step with a table selection, re-running its
 * checkEnabled rule each time a selection change finishes.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class CancelSelectionListener implements ListSelectionListener {
    final CancelAction2 action;

    CancelSelectionListener(CancelAction2 action) {
        this.action = action;
    }

    @Override
    public void valueChanged(ListSelectionEvent event) {
        // Events fired while the selection is still adjusting are skipped, so the state is
        // recomputed once per finished change.
        if (!event.getValueIsAdjusting()) {
            action.setEnabled(action.checkEnabled());
        }
    }
}
