/*
 * Keeps a ModificarPolizaAction3's enabled state in step with the table selection, asking
 * isEnabledAfterAction again only when a selection change is finished.
 */
package com.belnovio.cofac.Con.cobros;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ModificarPolizaSelectionListener implements 
ListSelectionListener 
{
    final ModificarPolizaAction3 action;

    ModificarPolizaSelectionListener(ModificarPolizaAction3 action) {
        this.action=action;
    }
    
    public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            action.setEnabled(action.isEnabledAfterAction());
        }
    }    
}
