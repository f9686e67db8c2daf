/*
 * Selection listener for a DeleteItemAction: once a selection change stops adjusting, it enables
 * the action exactly when the action's checkEnabled returns true.
 */
package com.belnovio.cofac.cartaporte.ui;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ItemSelectionEnabler implements ListSelectionListener {
    final DeleteItemAction owner;

    ItemSelectionEnabler(DeleteItemAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            owner.setEnabled(owner.checkEnabled());
        }
    }
}
