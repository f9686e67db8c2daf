/*
 * Keeps a ShowItemsAction's enabled state in step with a list selection by asking its checkEnabled
 * again whenever a selection change is finished.
 */
package com.belnovio.cofac.Con.cobros;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class AdjustingCheckListener implements 
ListSelectionListener 
{
    final ShowItemsAction action;

    AdjustingCheckListener(ShowItemsAction action) {
        this.action=action;
    }
    
    public void valueChanged(ListSelectionEvent e) {
        // Intermediate events of a drag are skipped, so the check runs once per settled selection.
        if (!e.getValueIsAdjusting()) {
            action.setEnabled(action.checkEnabled());
        }
    }    
}
