package com.belnovio.cofac.Con.cobros;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Habilita o deshabilita la acción cada vez que cambia la selección
 */
class SelectionEnabledListener implements ListSelectionListener {

    final DiscountsAction owner;

    SelectionEnabledListener(DiscountsAction ucc) {
        owner = ucc;
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // There is no getValueIsAdjusting check, so enablement is recomputed on every event,
        // including those fired during a drag.
        owner.setEnabled(owner.isEnabledAfterAction());
    }
}
