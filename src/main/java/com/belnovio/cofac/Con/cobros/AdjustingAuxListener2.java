/*
 * Keeps a PrintPolicyAction's enabled state in step with a list selection by asking its
 * isEnabledAfterAction again whenever a selection change is finished.
 */
package com.belnovio.cofac.Con.cobros;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class AdjustingAuxListener2 implements 
ListSelectionListener 
{
    final PrintPolicyAction action;

    AdjustingAuxListener2(PrintPolicyAction action) {
        this.action=action;
    }
    
    public void valueChanged(ListSelectionEvent e) {
        // Intermediate events of a drag are skipped, so the check runs once per settled selection.
        if (!e.getValueIsAdjusting()) {
            action.setEnabled(action.isEnabledAfterAction());
        }
    }    
}
