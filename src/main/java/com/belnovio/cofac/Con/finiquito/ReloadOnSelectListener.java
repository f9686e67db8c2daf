/*
 * Reloads the owning report each time a watched item becomes selected, skipping deselect events,
 * so each combo change triggers a single reload.
 */
package com.belnovio.cofac.Con.finiquito;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ReloadOnSelectListener implements ItemListener {

    final SavingsMovementReport owner;

    ReloadOnSelectListener(final SavingsMovementReport owner) {
        this.owner = owner;
    }

    @Override
    public void itemStateChanged(final ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
            owner.reset();
        }
    }
}
