/*
 * When a list selection settles, refreshes the EditPrimaAction owner's enabled state from its
 * checkEnabled. Events still marked as adjusting are skipped, so a drag selection triggers one
 * recheck.
 */
package com.belnovio.cofac.Con.actions6;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnablerListener2 implements ListSelectionListener {
    final EditPrimaAction owner;

    SelectionEnablerListener2(EditPrimaAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        if(!e.getValueIsAdjusting()) {
            this.owner.setEnabled(this.owner.checkEnabled());
        }
    }
}
