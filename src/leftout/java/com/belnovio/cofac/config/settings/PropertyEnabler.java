/*
 * On any property change, sets the edit action's enabled state from checkEnabled, whichever
 * property changed and whatever its values are.
 */
package com.belnovio.cofac.config.settings;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PropertyEnabler implements PropertyChangeListener {
    final EditAction target;
    PropertyEnabler(EditAction target) {
        this.target = target;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        target.setEnabled(target.checkEnabled());
    }
}
