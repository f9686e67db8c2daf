package com.belnovio.cofac.Con.cobros;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Actualiza el estado de habilitado de la acción asociada.
 * <p>
 * </p>
 *
 */
class SelectionCheckListener2 implements ListSelectionListener {
    final PartidasAction owner;

    SelectionCheckListener2(PartidasAction owner) {
        this.owner = owner;
    }

    public void valueChanged(ListSelectionEvent e) {
        // Recomputes only once the selection settles, not on each intermediate adjusting event.
        if (!e.getValueIsAdjusting()) {
            owner.setEnabled(owner.checkEnabled());
        }
    }
}
