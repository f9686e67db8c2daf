/*
 * List selection listener that keeps its DeleteWarehouseAction's enabled state in step with the
 * selection.
 */
package com.belnovio.cofac.Con.actions6;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ListSelectionEnabledListener implements ListSelectionListener {

    final DeleteWarehouseAction owner;

    ListSelectionEnabledListener(DeleteWarehouseAction owner) {
        this.owner = owner;
    }

    public void valueChanged(ListSelectionEvent listSelectionEvent) {
        // Intermediate events from an ongoing adjustment are ignored, leaving one recheck per
        // completed selection.
        if (!listSelectionEvent.getValueIsAdjusting()) {
            owner.setEnabled(owner.checkEnabled());
        }
    }
}
