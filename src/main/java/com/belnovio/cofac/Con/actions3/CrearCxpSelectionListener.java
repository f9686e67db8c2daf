/*
 * Re-runs CrearCxpAction's enabled check and applies the result each time a property change event
 * reaches it.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class CrearCxpSelectionListener implements PropertyChangeListener {

    CrearCxpSelectionListener(CrearCxpAction a) {
        this.owner = a;
    }

    final CrearCxpAction owner;

    @Override
    public void propertyChange(PropertyChangeEvent pce) {
        owner.setEnabled(owner.isEnabledAfterAction());
    }
}
