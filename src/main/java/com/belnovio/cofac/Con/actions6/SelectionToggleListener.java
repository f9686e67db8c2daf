/*
 * When a list selection settles, refreshes the SelectionEnableAction owner's enabled state from
 * its checkEnabled. Events still marked as adjusting are skipped, so a drag selection triggers one
 * recheck.
 */
package com.belnovio.cofac.Con.actions6;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionToggleListener implements ListSelectionListener {
    final SelectionEnableAction owner;
    SelectionToggleListener(SelectionEnableAction owner) {
        this.owner = owner;
    }
    @Override
    public void valueChanged(ListSelectionEvent e) {
        if(!e.getValueIsAdjusting()) {
            this.owner.setEnabled(this.owner.checkEnabled());
        }
    }
}
