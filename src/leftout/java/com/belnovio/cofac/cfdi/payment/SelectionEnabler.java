/*
 * Enables or disables a control once a list selection settles, asking the target through
 * checkEnabled and passing the answer to setEnabled.
 */
package com.belnovio.cofac.cfdi.payment;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnabler implements ListSelectionListener{

    final SelectionDependentControl target;
    
    SelectionEnabler(SelectionDependentControl target) {
        this.target = target;
    } 
    
    @Override
    public void valueChanged(ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
            target.setEnabled(target.checkEnabled());
        }
    }
    
}
