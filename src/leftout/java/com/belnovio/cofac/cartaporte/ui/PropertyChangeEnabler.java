/*
 * Re-evaluates the owning AddEntityAction's enabled state on every property change it hears,
 * whichever property changed.
 */
package com.belnovio.cofac.cartaporte.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PropertyChangeEnabler implements PropertyChangeListener 
{
    final AddEntityAction owner;
    
    PropertyChangeEnabler(AddEntityAction owner) {
        this.owner = owner;
    }
    
    @Override
    public void propertyChange(final PropertyChangeEvent evt2) {
        this.owner.setEnabled(this.owner.checkEnabled());
    }
}
