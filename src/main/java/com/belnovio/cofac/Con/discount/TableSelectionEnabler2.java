/*
 * List selection listener that keeps the owning RemoveReceivableAction's enabled state in step
 * with the selection.
 */
package com.belnovio.cofac.Con.discount;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class TableSelectionEnabler2 implements ListSelectionListener {

    final RemoveReceivableAction owner;

    TableSelectionEnabler2(RemoveReceivableAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Events fired mid-adjustment are ignored, so the state is recomputed once per completed
        // change.
        if(!e.getValueIsAdjusting()) {
            owner.setEnabled(owner.checkEnabled());
        }
    }
}
