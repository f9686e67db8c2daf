/*
 * Property change listener that ignores the event's contents and re-applies the owning batch
 * action's enabled check on every change it receives.
 */
package com.belnovio.cofac.Con.isr;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class DiotEnabledListener implements PropertyChangeListener {
    
    final CargaBatchAction2 owner;

    DiotEnabledListener(CargaBatchAction2 owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        owner.setEnabled(owner.isEnabledAfterAction());
    }
    
}
