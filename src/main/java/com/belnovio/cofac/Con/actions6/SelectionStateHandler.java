/*
 * List selection listener that refreshes CopyUserAction's enabled state after selection changes.
 */
package com.belnovio.cofac.Con.actions6;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionStateHandler implements ListSelectionListener {
    final CopyUserAction owner;

    SelectionStateHandler(CopyUserAction owner) {
        this.owner = owner;
    }

    public void valueChanged(ListSelectionEvent listSelectionEvent) {
        // Adjusting events are skipped, so checkEnabled runs only on settled selections.
        if (!listSelectionEvent.getValueIsAdjusting()) {
            owner.setEnabled(this.owner.checkEnabled());
        }
    }
}
