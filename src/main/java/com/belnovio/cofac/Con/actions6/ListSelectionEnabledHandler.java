/*
 * List selection listener that re-evaluates whether its DeleteTerminalAction is enabled.
 */
package com.belnovio.cofac.Con.actions6;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ListSelectionEnabledHandler implements ListSelectionListener {
    final DeleteTerminalAction owner;

    ListSelectionEnabledHandler(DeleteTerminalAction owner) {
        this.owner = owner;
    }

    public void valueChanged(ListSelectionEvent listSelectionEvent) {
        // Events fired while a selection is still being adjusted are skipped, so checkEnabled runs
        // once per finished change.
        if (!listSelectionEvent.getValueIsAdjusting()) {
            this.owner.setEnabled(this.owner.checkEnabled());
        }
    }
}
