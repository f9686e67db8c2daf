package com.belnovio.cofac.Con.cobros;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Manejador del estado de la lista de selección para la acción asociada.
 * <p>
 * </p>
 *
 */
class SelectionStateListener implements
        ListSelectionListener {
    final EnviarEmailAction owner;

    SelectionStateListener(EnviarEmailAction owner) {
        this.owner = owner;
    }

    public void valueChanged(ListSelectionEvent e) {
        // Recomputes only once the selection settles, not on each intermediate adjusting event.
        if (!e.getValueIsAdjusting()) {
            owner.setEnabled(owner.checkEnabled());
        }
    }
}
