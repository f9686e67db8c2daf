/*
 * Recomputes a RetirementMenuAction's enabled state from its checkEnabled on any property change
 * it receives, whatever the property name.
 */
package com.belnovio.cofac.Con.actions4;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledPropertyListener2 implements PropertyChangeListener {

    final RetirementMenuAction owner;

    EnabledPropertyListener2(RetirementMenuAction owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        owner.setEnabled(owner.checkEnabled());
    }
}
