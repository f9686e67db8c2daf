/*
 * Re-evaluates the DeleteAddressAction's enabled state after a selection change, skipping the
 * intermediate events sent while the selection is still being adjusted.
 */
package com.belnovio.cofac.Con.Catalogos;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ListSelectionEnabler implements ListSelectionListener {
    final DeleteAddressAction owner;

    ListSelectionEnabler(DeleteAddressAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            owner.setEnabled(owner.checkEnabled());
        }
    }
}
