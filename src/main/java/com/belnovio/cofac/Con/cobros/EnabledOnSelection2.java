/*
 * Refreshes CrearIngresoAction's enabled state from isEnabledAfterAction once a selection change
 * settles, skipping the events fired while getValueIsAdjusting is true.
 */
package com.belnovio.cofac.Con.cobros;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class EnabledOnSelection2 implements ListSelectionListener {
    final CrearIngresoAction action;

    EnabledOnSelection2(CrearIngresoAction action) {
        this.action = action;
    }

    public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            action.setEnabled(action.isEnabledAfterAction());
        }
    }
}
