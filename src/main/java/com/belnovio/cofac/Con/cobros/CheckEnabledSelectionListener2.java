/*
 * Recomputes a VerCobrosAction's enabled state from its checkEnabled on every selection event,
 * including the intermediate ones of a drag, since no adjusting filter is applied.
 */
package com.belnovio.cofac.Con.cobros;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class CheckEnabledSelectionListener2 implements 
ListSelectionListener 
{
    final VerCobrosAction action;

    CheckEnabledSelectionListener2(VerCobrosAction action) {
        this.action=action;
    }
    
    public void valueChanged(ListSelectionEvent e) {
        action.setEnabled(action.checkEnabled());
    }    
}
