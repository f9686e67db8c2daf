/*
 * Forwards every property change event, whatever the property name, to onEmployeeChanged() on the
 * host FixedIncidenceDialog.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PropertyChangeRefresher implements PropertyChangeListener {

    final FixedIncidenceDialog host;

    PropertyChangeRefresher(FixedIncidenceDialog host) {
        this.host = host;
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        host.onEmployeeChanged();
    }
}
