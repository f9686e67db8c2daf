/*
 * Re-evaluates a RemoveEntityAction's enabled state on every property change it hears, with no
 * filtering by property name or value.
 */
package com.belnovio.cofac.cfdi.payment;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PropertyEnabler implements PropertyChangeListener {
    
    final RemoveEntityAction owner;

    PropertyEnabler(RemoveEntityAction owner) {
	this.owner = owner;
    }

    @Override
    public void propertyChange(final PropertyChangeEvent e) {
	owner.setEnabled(owner.checkEnabled());
    }
}
