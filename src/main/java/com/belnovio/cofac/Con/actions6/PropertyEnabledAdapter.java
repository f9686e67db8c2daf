/*
 * Property change listener that refreshes DeleteAllPeriodsAction's enabled state.
 */
package com.belnovio.cofac.Con.actions6;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PropertyEnabledAdapter
        implements PropertyChangeListener {
    final DeleteAllPeriodsAction owner;

    PropertyEnabledAdapter(DeleteAllPeriodsAction owner) {
        this.owner = owner;
    }

    public void propertyChange(PropertyChangeEvent propertychangeevent) {
        // Every event, whatever its property name, re-runs checkEnabled and applies the result.
        this.owner.setEnabled(this.owner.checkEnabled());
    }
}
