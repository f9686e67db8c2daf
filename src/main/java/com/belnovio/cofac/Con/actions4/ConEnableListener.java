/*
 * Recomputes the CrearEgresoAction's enabled state through checkEnabled on every property change
 * event, regardless of which property changed.
 */
package com.belnovio.cofac.Con.actions4;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ConEnableListener implements PropertyChangeListener {
    final CrearEgresoAction owner;

    ConEnableListener(CrearEgresoAction crearEgresoAction) {
        owner = crearEgresoAction;
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        owner.setEnabled(owner.checkEnabled());
    }
}
