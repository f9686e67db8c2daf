/*
 * Resets the CuentaPorPagarPanel when an item becomes selected, and ignores deselection events.
 */
package com.belnovio.cofac.cobranza2;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ResetOnItemListener implements ItemListener {
    final CuentaPorPagarPanel owner;

    ResetOnItemListener(CuentaPorPagarPanel owner) {
        this.owner = owner;
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Changing a choice usually also fires a DESELECTED event for the old item. Filtering on
        // SELECTED keeps it to one reset per change.
        if (e.getStateChange() == ItemEvent.SELECTED)
            owner.reset();
    }
}
