/*
 * Relays settled selection changes to the tax edit action, which then recomputes its enabled state
 * with checkEnabled.
 */
package com.belnovio.cofac.Con.actions6;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class FourthActionSelectionListener implements ListSelectionListener {
    final EditTaxAction owner;

    FourthActionSelectionListener(EditTaxAction owner) {
        this.owner= owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Only the final event of a selection gesture passes, so a drag over several rows causes
        // one recheck instead of one per row.
        if(!e.getValueIsAdjusting()) {
            owner.setEnabled(owner.checkEnabled());
        }
    }
}
