/*
 * List selection listener that refreshes CopyPasswordAction's enabled state when the selection
 * changes.
 */
package com.belnovio.cofac.Con.actions6;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionStateListener implements ListSelectionListener {
    final CopyPasswordAction owner;

    SelectionStateListener(CopyPasswordAction owner) {
        this.owner = owner;
    }

    public void valueChanged(ListSelectionEvent listSelectionEvent) {
        // It waits until the selection stops adjusting, then runs checkEnabled once.
        if (!listSelectionEvent.getValueIsAdjusting()) {
            owner.setEnabled(owner.checkEnabled());
        }
    }
}
