/*
 * Reloads the movements panel when a watched combo box reports a newly selected item, ignoring the
 * deselection event that comes with each change.
 */
package com.belnovio.cofac.Con.finiquito;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ReloadOnChangeListener implements ItemListener {
    final SavingsFundMovementsPanel panel;

    ReloadOnChangeListener(SavingsFundMovementsPanel panel) {
        this.panel = panel;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
            panel.reset();
        }
    }
}
