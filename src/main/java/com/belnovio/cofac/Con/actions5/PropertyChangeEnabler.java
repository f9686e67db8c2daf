/*
 * Sets the owning employee action's enabled state from its isEnabledAfterAction check whenever any
 * observed property changes.
 */
package com.belnovio.cofac.Con.actions5;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PropertyChangeEnabler implements PropertyChangeListener {
    final DeactivateEmployeeAction2 owner;

    PropertyChangeEnabler(DeactivateEmployeeAction2 owner) {
        this.owner = owner;
    }

    public void propertyChange(PropertyChangeEvent evt) {
        owner.setEnabled(owner.isEnabledAfterAction());
    }
}
