/*
 * Selection listener for an ExportItemAction: after a selection change stops adjusting, it sets
 * the action's enabled state to its checkEnabled result and skips events fired mid-drag.
 */
package com.belnovio.cofac.cartaporte.ui;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ExportSelectionEnabler implements ListSelectionListener {
    final ExportItemAction owner;

    ExportSelectionEnabler(ExportItemAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            owner.setEnabled(owner.checkEnabled());
        }
    }
}
