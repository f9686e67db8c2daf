/*
 * Keeps a MostrarPolizaAction's enabled state in step with the table selection, asking
 * checkEnabled again only when a selection change is finished.
 */
package com.belnovio.cofac.Con.cobros;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class MostrarPolizaSelectionListener implements 
ListSelectionListener 
{
    final MostrarPolizaAction action;

    MostrarPolizaSelectionListener(MostrarPolizaAction action) {
        this.action=action;
    }
    
    public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            action.setEnabled(action.checkEnabled());
        }
    }    
}
