/*
 * Re-applies checkEnabled to the ModificarEgresoAction's enabled flag on every property change
 * event it receives, with no filtering by property.
 */
package com.belnovio.cofac.Con.actions4;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ConPropertyEnablerB implements PropertyChangeListener {
    final ModificarEgresoAction owner;

    ConPropertyEnablerB(ModificarEgresoAction modificarEgresoAction) {
        owner = modificarEgresoAction;
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        owner.setEnabled(owner.checkEnabled());
    }
}
