/*
 * List selection listener that re-evaluates the owning ModifyChargeAction's enabled state through
 * its checkEnabled.
 */
package com.belnovio.cofac.Con.discount;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnabler implements ListSelectionListener {

    final ModifyChargeAction owner;

    SelectionEnabler(ModifyChargeAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Intermediate adjusting events are skipped, so only a settled selection triggers a check.
        if(!e.getValueIsAdjusting()) {
            owner.setEnabled(owner.checkEnabled());
        }
    }
}
