/*
 * Property change listener that refreshes DeleteLastPeriodAction's enabled state.
 */
package com.belnovio.cofac.Con.actions6;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PropertyEnabledListener2
        implements PropertyChangeListener {

    final DeleteLastPeriodAction owner;

    PropertyEnabledListener2(DeleteLastPeriodAction owner) {
        this.owner = owner;
    }

    public void propertyChange(PropertyChangeEvent propertychangeevent) {
        // The event contents are not read; each property change simply re-runs checkEnabled and
        // applies its result.
        this.owner.setEnabled(this.owner.checkEnabled());
    }
}
