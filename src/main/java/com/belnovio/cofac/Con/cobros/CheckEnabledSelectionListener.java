/*
 * Recomputes a CobroMasivoAction's enabled state from its checkEnabled on every selection event,
 * including the intermediate ones of a drag, since no adjusting filter is applied.
 */
package com.belnovio.cofac.Con.cobros;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class CheckEnabledSelectionListener implements 
ListSelectionListener 
{
    final CobroMasivoAction action;

    CheckEnabledSelectionListener(CobroMasivoAction action) {
        this.action=action;
    }
    
    public void valueChanged(ListSelectionEvent e) {
        action.setEnabled(action.checkEnabled());
    }    
}
