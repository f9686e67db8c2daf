package com.belnovio.cofac.Con.cobros;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ImprimirPolizaSelectionListener implements 
ListSelectionListener 
{
    final ImprimirPolizaAction action;

    ImprimirPolizaSelectionListener(ImprimirPolizaAction action) {
        this.action=action;
    }
    
    /**
     * Events fired while the selection is still adjusting are ignored, so enablement is recomputed
     * once per finished change.
     */
    public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            action.setEnabled(action.isEnabledAfterAction());
        }
    }    
}
