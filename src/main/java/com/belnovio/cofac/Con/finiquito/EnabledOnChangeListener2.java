/*
 * Forwards any property change it is registered for to ConsultCalculoAction, setting the action's
 * enabled state from its checkEnabled.
 */
package com.belnovio.cofac.Con.finiquito;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Recomputes the enabled state of ConsultCalculoAction on every table row selection change.
 */
class EnabledOnChangeListener2 implements PropertyChangeListener {
    final ConsultCalculoAction action;

    EnabledOnChangeListener2(ConsultCalculoAction action) {
        this.action = action;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The event's name and values are ignored, so every notification triggers a full re-check.
        action.setEnabled(action.checkEnabled());
    }
}
