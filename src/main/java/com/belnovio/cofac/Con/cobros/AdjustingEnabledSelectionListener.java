/*
 * Keeps a CrearPasivoPorCobrarAction's enabled state in step with a list selection by asking its
 * isEnabledAfterAction again whenever a selection change is finished.
 */
package com.belnovio.cofac.Con.cobros;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class AdjustingEnabledSelectionListener implements 
ListSelectionListener 
{
    final CrearPasivoPorCobrarAction action;

    AdjustingEnabledSelectionListener(CrearPasivoPorCobrarAction action) {
        this.action=action;
    }
    
    public void valueChanged(ListSelectionEvent e) {
        // Intermediate events of a drag are skipped, so the check runs once per settled selection.
        if (!e.getValueIsAdjusting()) {
            action.setEnabled(action.isEnabledAfterAction());
        }
    }    
}
