/*
 * Listens for piso_selected and, on any event, re-runs the delete-piso action's availability check
 * to set its enabled state, ignoring the event's values.
 */
package com.belnovio.cofac.sales.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EliminarPisoListener implements PropertyChangeListener {

    final EliminarPisoAction target;
    
    EliminarPisoListener(EliminarPisoAction target) {
        this.target = target;
    }
    
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        target.setEnabled(target.isAvailable());
    }

}
