/*
 * Generic selection listener that reapplies any EnablerAction's checkEnabled result once a list
 * selection change has settled, skipping events sent mid-adjustment.
 */
package com.belnovio.cofac.config.settings;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class TableSelectionEnabler implements ListSelectionListener {
    final EnablerAction owner;

    TableSelectionEnabler(EnablerAction owner) {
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
