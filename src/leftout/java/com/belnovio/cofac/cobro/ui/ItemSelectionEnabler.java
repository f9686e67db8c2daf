/*
 * Re-evaluates the enabled state of its ComboSelectionAction through the action's checkEnabled
 * whenever a combo item becomes selected.
 */
package com.belnovio.cofac.cobro.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemSelectionEnabler implements ItemListener {

    final ComboSelectionAction owner;

    ItemSelectionEnabler(final ComboSelectionAction owner) {
        this.owner = owner;
    }

    @Override
    public void itemStateChanged(final ItemEvent e) {
        // DESELECTED events are ignored, so one selection change recomputes the state once instead
        // of twice.
        if (e.getStateChange() == ItemEvent.SELECTED) {
            owner.setEnabled(owner.checkEnabled());
        }
    }
}
