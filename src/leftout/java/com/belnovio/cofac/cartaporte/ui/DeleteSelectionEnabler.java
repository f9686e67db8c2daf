/*
 * Selection listener that re-enables or disables its ConfigView from the view's checkEnabled once
 * a selection change has settled; events fired mid-drag are ignored.
 */
package com.belnovio.cofac.cartaporte.ui;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class DeleteSelectionEnabler implements ListSelectionListener {
    final ConfigView owner;

    DeleteSelectionEnabler(ConfigView owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            owner.setEnabled(owner.checkEnabled());
        }
    }
}
