/*
 * Calls confirm on the payment association dialog for every property change it receives, whatever
 * the property name or its old and new values.
 */
package com.belnovio.cofac.Con.discount;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ReloadOnChangeListenerB implements PropertyChangeListener {
    final AsociarPagoRealizadoDialog owner;

    ReloadOnChangeListenerB(AsociarPagoRealizadoDialog owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        this.owner.confirm();
    }
}
