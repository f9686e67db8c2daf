/*
 * Calls confirm on the collection association dialog for every property change it receives,
 * whatever the property name or its old and new values.
 */
package com.belnovio.cofac.Con.discount;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ReloadOnChangeListenerC implements PropertyChangeListener {
    final AsociarCobroRealizadoDialog owner;

    ReloadOnChangeListenerC(AsociarCobroRealizadoDialog owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        this.owner.confirm();
    }
}
