/*
 * Property change listener that recomputes SaveDefaultsAction's enabled state.
 */
package com.belnovio.cofac.Con.actions6;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PropertyChangeEnabledHandler
        implements PropertyChangeListener {

    final SaveDefaultsAction owner;

    PropertyChangeEnabledHandler(SaveDefaultsAction owner) {
        this.owner = owner;
    }

    public void propertyChange(PropertyChangeEvent propertychangeevent) {
        // It ignores which property changed and its values; any event triggers a fresh
        // checkEnabled.
        owner.setEnabled(owner.checkEnabled());
    }
}
