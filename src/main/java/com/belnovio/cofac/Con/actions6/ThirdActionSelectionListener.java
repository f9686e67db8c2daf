/*
 * Relays settled selection changes to the tax removal action, which recomputes its enabled state
 * through checkEnabled.
 */
package com.belnovio.cofac.Con.actions6;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ThirdActionSelectionListener implements ListSelectionListener {
    final RemoveTaxAction owner;

    ThirdActionSelectionListener(RemoveTaxAction owner) {
        this.owner= owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Events with valueIsAdjusting set are ignored, so a drag over several rows rechecks once,
        // after the selection settles.
        if(!e.getValueIsAdjusting()) {
            owner.setEnabled(owner.checkEnabled());
        }
    }
}
