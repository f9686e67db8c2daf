/*
 * Keeps an EditAction's enabled state in step with a table selection: once a change stops
 * adjusting, the action is enabled exactly when its checkEnabled returns true.
 */
package com.belnovio.cofac.cartaporte.ui;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class EditSelectionEnabler implements ListSelectionListener {
    final EditAction owner;

    EditSelectionEnabler(EditAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            owner.setEnabled(owner.checkEnabled());
        }
    }
}
