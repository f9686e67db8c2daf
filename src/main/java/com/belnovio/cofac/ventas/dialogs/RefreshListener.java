package com.belnovio.cofac.ventas.dialogs;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Forwards every property change, whatever its property name or values, to editarLinea on the
 * owning OrdenServicioForm.
 */
class RefreshListener implements PropertyChangeListener {

    RefreshListener(OrdenServicioForm owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        owner.editarLinea();
    }

    final OrdenServicioForm owner;
}
