/*
 * Bridges property change events to the owner action, so that its enabled flag follows whatever
 * checkEnabled reports.
 */
package com.belnovio.cofac.Con.isr;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Refreshes the owner's enabled state on every property change.
 */
class EnabledOnChangeListener implements PropertyChangeListener {

    final ClearAction owner;

    EnabledOnChangeListener(ClearAction owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The event's property name and values are ignored; the flag is recomputed on every event.
        owner.setEnabled(owner.checkEnabled());
    }
}
