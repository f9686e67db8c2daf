package com.belnovio.cofac.Con.actions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Actualiza el estado habilitado de la acción cuando cambia una propiedad.
 */
class EnabledStateListener implements PropertyChangeListener {
    final RowObservingAction target;

    EnabledStateListener(RowObservingAction target) {
        this.target = target;
    }

    /**
     * Habilitamos la acción usando para ello el metodo de la acción.
     *
     * @param evt the property change event received
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Every property change re-evaluates the action, whatever the property's name or value.
        target.setEnabled(target.checkEnabled());
    }
}
