/*
 * Passes each property change event to updateTipoState on the given TomarVacacionesDialog,
 * ignoring the event's property name and values.
 */
package com.belnovio.cofac.Con.payroll;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ChangeForwarder implements PropertyChangeListener {

    final TomarVacacionesDialog target;

    ChangeForwarder(TomarVacacionesDialog target) {
        this.target = target;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        this.target.updateTipoState();
    }
}
