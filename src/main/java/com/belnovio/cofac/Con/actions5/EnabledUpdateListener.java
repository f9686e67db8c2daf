/*
 * Recomputes the owning ProgramarAction's enabled state on every property change it receives,
 * whatever property or value the event carries.
 */
package com.belnovio.cofac.Con.actions5;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledUpdateListener implements PropertyChangeListener {
    final ProgramarAction owner;
    
    EnabledUpdateListener(ProgramarAction owner) {
        this.owner=owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        owner.setEnabled(owner.isEnabledAfterAction());
    }
}
