/*
 * Listens for mesa_selected on FloorsTables and, on any event, re-runs the delete-lugar action's
 * availability check to set its enabled state, ignoring the event's values.
 */
package com.belnovio.cofac.sales.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EliminarLugarMesaListener implements PropertyChangeListener {

    final EliminarLugarAction target;
    
    EliminarLugarMesaListener(EliminarLugarAction target) {
        this.target = target;
    }
    
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        target.setEnabled(target.isAvailable());
    }

}
