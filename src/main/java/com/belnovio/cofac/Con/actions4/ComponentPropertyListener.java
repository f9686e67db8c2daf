/*
 * Forwards every property change to ModifyEgresoAction, which recomputes its own enabled state;
 * the event's property name and values are ignored, so any fired property triggers the check.
 */
package com.belnovio.cofac.Con.actions4;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ComponentPropertyListener implements PropertyChangeListener {

    final ModifyEgresoAction owner;

    ComponentPropertyListener(ModifyEgresoAction owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        // Any selection change re-evaluates the enabled state.
        owner.setEnabled(owner.checkEnabled());
    }
}
