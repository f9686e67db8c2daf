/*
 * Listens for mesa_selected and, on any event, re-runs the clear-selection action's availability
 * check to set its enabled state, ignoring the event's values.
 */
package com.belnovio.cofac.sales.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class LimpiarSeleccionMesaListener implements PropertyChangeListener {

    final LimpiarSeleccionAction target;
    
    LimpiarSeleccionMesaListener(LimpiarSeleccionAction target) {
        this.target = target;
    }
    
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        target.setEnabled(target.isAvailable());
    }

}
