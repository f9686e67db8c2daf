/*
 * Re-evaluates the MarkDefaultAddressAction's enabled state after a selection change, skipping the
 * intermediate events sent while the selection is still being adjusted.
 */
package com.belnovio.cofac.Con.Catalogos;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class RowSelectionEnabler2 implements ListSelectionListener {
    final MarkDefaultAddressAction owner;

    RowSelectionEnabler2(MarkDefaultAddressAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            owner.setEnabled(owner.checkEnabled());
        }
    }
}
