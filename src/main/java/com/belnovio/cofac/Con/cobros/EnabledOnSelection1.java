/*
 * Refreshes CancelarTimbradoAction's enabled state from its checkEnabled once a selection change
 * settles, skipping the events fired while getValueIsAdjusting is true.
 */
package com.belnovio.cofac.Con.cobros;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class EnabledOnSelection1 implements ListSelectionListener {
    final CancelarTimbradoAction action;

    EnabledOnSelection1(CancelarTimbradoAction action) {
        this.action = action;
    }

    public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            action.setEnabled(action.checkEnabled());
        }
    }
}
