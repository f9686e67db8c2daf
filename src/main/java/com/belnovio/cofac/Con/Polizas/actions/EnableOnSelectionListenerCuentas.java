/*
 * Keeps a MoveUpAction's enabled state in step with a list selection by re-running its
 * checkEnabled().
 */
package com.belnovio.cofac.Con.Polizas.actions;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class EnableOnSelectionListenerCuentas implements ListSelectionListener {

    final MoveUpAction action;

    EnableOnSelectionListenerCuentas(MoveUpAction action) {
        this.action = action;
    }

    @Override
    public void valueChanged(ListSelectionEvent event) {
        // Adjusting events are skipped, so the check runs once per finished change.
        if (!event.getValueIsAdjusting()) {
            action.setEnabled(action.checkEnabled());
        }
    }

}
