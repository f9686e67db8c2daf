/*
 * Recomputes an EditConnectionAction's enabled state once the connection table's selection stops
 * adjusting, through the action's own checkEnabled rule.
 */
package com.belnovio.cofac.config.settings;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ConnectionEditEnabler implements ListSelectionListener {
    final EditConnectionAction owner;

    ConnectionEditEnabler(EditConnectionAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent event) {
        if (event.getValueIsAdjusting()) {
            return;
        }
        owner.setEnabled(owner.checkEnabled());
    }
}
