/*
 * List selection listener that keeps its DeleteConnectionAction's enabled state in step with the
 * selection.
 */
package com.belnovio.cofac.Con.actions6;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnabledListener2 implements ListSelectionListener {
    final DeleteConnectionAction owner;

    SelectionEnabledListener2(DeleteConnectionAction owner) {
        this.owner = owner;
    }

    public void valueChanged(ListSelectionEvent listSelectionEvent) {
        // It acts only once the selection stops adjusting, avoiding repeated checks during a drag.
        if (!listSelectionEvent.getValueIsAdjusting()) {
            owner.setEnabled(owner.checkEnabled());
        }
    }
}
