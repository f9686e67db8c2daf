/*
 * Recomputes a ValidarSeleccionadosAction's enabled state from its own checkEnabled on every
 * property change, whatever the event carries.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ValidateRefreshListener implements PropertyChangeListener {
    ValidateRefreshListener(ValidarSeleccionadosAction owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        this.owner.setEnabled(this.owner.checkEnabled());
    }

    final ValidarSeleccionadosAction owner;
}
