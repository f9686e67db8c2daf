package com.belnovio.cofac.Con.cobros;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Listener que actualiza el estado de habilitado de la acción asociada.
 * <p>
 * </p>
 *
 */
class EnableOnSelectionListener implements ListSelectionListener {
    final DeletePolizaAction owner;

    EnableOnSelectionListener(DeletePolizaAction owner) {
        this.owner = owner;
    }

    public void valueChanged(ListSelectionEvent e) {
        // Recomputes only once the selection settles, not on each intermediate adjusting event.
        if (!e.getValueIsAdjusting()) {
            owner.setEnabled(owner.isEnabledAfterAction());
        }
    }
}
