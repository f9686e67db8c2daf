/*
 * Property-change listener that, on any event, re-evaluates ValidateSelectedAction3's
 * checkEnabled() result and applies it as that action's enabled state.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class SelectionEnabledListener implements PropertyChangeListener {
    final ValidateSelectedAction3 target;

    SelectionEnabledListener(ValidateSelectedAction3 t) {
        target = t;
    }


    @Override
    public void propertyChange(PropertyChangeEvent pce) {
        target.setEnabled(target.checkEnabled());
    }
}
