/*
 * Re-evaluates the owning EditDeductionAction's enabled state after each completed selection
 * change.
 */
package com.belnovio.cofac.cartaporte.ui;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class RowSelectionEnabler implements ListSelectionListener 
{
    final EditDeductionAction owner;
    
    RowSelectionEnabler(EditDeductionAction owner) {
        this.owner = owner;
    }
    
    @Override
    public void valueChanged(final ListSelectionEvent evt) {
        // Adjusting events are skipped, so checkEnabled runs only once the selection settles.
        if (!evt.getValueIsAdjusting()) {
            this.owner.setEnabled(this.owner.checkEnabled());
        }
    }
}
