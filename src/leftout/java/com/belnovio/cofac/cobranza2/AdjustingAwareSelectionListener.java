/*
 * Recomputes the owner component's enabled state from its checkEnabled rule after list selection
 * changes, acting only once the selection has settled.
 */
package com.belnovio.cofac.cobranza2;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class AdjustingAwareSelectionListener implements ListSelectionListener {
    final AdjustingAwareComponent owner;

    AdjustingAwareSelectionListener(AdjustingAwareComponent owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // While the user drags a selection, events arrive flagged as adjusting, so this waits for
        // the final event instead of re-checking on each step.
        if (!e.getValueIsAdjusting())
            owner.setEnabled(owner.checkEnabled());
    }
}
