/*
 * Recomputes a FactorajeAction's enabled state from its isEnabledAfterAction on every selection
 * event, including the intermediate ones of a drag, since no adjusting filter is applied.
 */
package com.belnovio.cofac.Con.cobros;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class AuxSelectionListener implements 
ListSelectionListener 
{
    final FactorajeAction action;

    AuxSelectionListener(FactorajeAction action) {
        this.action=action;
    }
    
    public void valueChanged(ListSelectionEvent e) {
        action.setEnabled(action.isEnabledAfterAction());
    }    
}
