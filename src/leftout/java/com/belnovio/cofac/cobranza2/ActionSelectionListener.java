/*
 * Keeps a SelectionEnabledAction's enabled flag in step with a list selection by re-running its
 * checkEnabled rule on every selection event, including adjusting ones.
 */
package com.belnovio.cofac.cobranza2;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ActionSelectionListener implements ListSelectionListener {
    final SelectionEnabledAction owner;

    ActionSelectionListener(SelectionEnabledAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        owner.setEnabled(owner.checkEnabled());
    }
}
