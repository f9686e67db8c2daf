package com.belnovio.cofac.ventas.dialogs;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * After each finished selection change, recomputes the owning DeleteItemAction's checkEnabled and
 * applies it with setEnabled. Events that are still adjusting are ignored.
 */
class SelectionEnableListener2 implements ListSelectionListener {

    SelectionEnableListener2(DeleteItemAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            owner.setEnabled(owner.checkEnabled());
        }
    }

    final DeleteItemAction owner;
}
