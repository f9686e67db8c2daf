/*
 * List selection listener that updates the ClonarPolizaAction's enabled flag from
 * isEnabledAfterAction, skipping events still marked as adjusting so a drag selection recomputes
 * once when it settles.
 */
package com.belnovio.cofac.Con.actions4;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ConSelectionEnabler implements ListSelectionListener {
    final ClonarPolizaAction owner;

    ConSelectionEnabler(ClonarPolizaAction clonarPolizaAction) {
        owner = clonarPolizaAction;
    }

    @Override
    public void valueChanged(ListSelectionEvent listSelectionEvent) {
        if (!listSelectionEvent.getValueIsAdjusting()) {
            owner.setEnabled(owner.isEnabledAfterAction());
        }
    }
}
