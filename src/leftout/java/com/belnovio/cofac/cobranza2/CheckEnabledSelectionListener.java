/*
 * Re-evaluates a CheckEnabledComponent's enabled state from its own checkEnabled rule whenever the
 * observed list selection changes, on every event.
 */
package com.belnovio.cofac.cobranza2;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class CheckEnabledSelectionListener implements ListSelectionListener {
    final CheckEnabledComponent owner;

    CheckEnabledSelectionListener(CheckEnabledComponent owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        owner.setEnabled(owner.checkEnabled());
    }
}
