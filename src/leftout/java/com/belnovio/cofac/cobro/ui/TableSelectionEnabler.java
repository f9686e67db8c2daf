/*
 * Refreshes an EliminarDescuentoAction's enabled state from its checkEnabled once a table
 * selection settles.
 */
package com.belnovio.cofac.cobro.ui;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class TableSelectionEnabler implements ListSelectionListener {

    final EliminarDescuentoAction owner;

    TableSelectionEnabler(final EliminarDescuentoAction owner) {
        this.owner = owner;
    }

    @Override
    public void valueChanged(final ListSelectionEvent event) {
        // Adjusting events, such as those fired during a drag, are skipped, so only the final
        // selection counts.
        if (!event.getValueIsAdjusting()) {
            owner.setEnabled(owner.checkEnabled());
        }
    }
}
