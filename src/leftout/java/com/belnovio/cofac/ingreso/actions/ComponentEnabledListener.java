/*
 * Property listener that, on any change event, recomputes the RemoveAccountAction's enabled state
 * from canEnable, whatever property changed.
 */
package com.belnovio.cofac.ingreso.actions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ComponentEnabledListener implements PropertyChangeListener {

    final RemoveAccountAction component;

    ComponentEnabledListener(final RemoveAccountAction component) {
        this.component = component;
    }

    @Override
    public void propertyChange(final PropertyChangeEvent event) {
        component.setEnabled(component.canEnable());
    }
}
