/*
 * Keeps a ListSelectionAction's enabled state in step with a list selection by calling its
 * checkEnabled after each final selection change.
 */
package com.belnovio.cofac.cobro.ui;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ListSelectionEnabler implements ListSelectionListener {

    final ListSelectionAction owner;

    ListSelectionEnabler(final ListSelectionAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(final ListSelectionEvent e) {
        // Intermediate events are skipped while the selection is still being adjusted, for example
        // during a drag.
        if (!e.getValueIsAdjusting()) {
            owner.setEnabled(owner.checkEnabled());
        }
    }
}
