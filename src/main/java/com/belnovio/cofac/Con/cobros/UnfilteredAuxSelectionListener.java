/*
 * Recomputes a DescontarPagarAction's enabled state from its isEnabledAfterAction on every
 * selection event, including the intermediate ones of a drag, since no adjusting filter is
 * applied.
 */
package com.belnovio.cofac.Con.cobros;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class UnfilteredAuxSelectionListener implements 
ListSelectionListener 
{
    final DescontarPagarAction action;

    UnfilteredAuxSelectionListener(DescontarPagarAction action) {
        this.action=action;
    }
    
    public void valueChanged(ListSelectionEvent e) {
        action.setEnabled(action.isEnabledAfterAction());
    }    
}
