/*
 * List selection listener that recomputes the owning RemoveDiscountTargetAction's enabled state
 * from its checkEnabled.
 */
package com.belnovio.cofac.Con.discount;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ComboSelectionEnabler implements ListSelectionListener {

    final RemoveDiscountTargetAction owner;

    ComboSelectionEnabler(RemoveDiscountTargetAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Events fired while the selection is still adjusting are skipped, so each finished change
        // triggers one check.
        if(!e.getValueIsAdjusting()) {
            owner.setEnabled(owner.checkEnabled());
        }
    }
}
