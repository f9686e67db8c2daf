/*
 * Forwards any property change it is registered for to SendEmailDropDownAction2, setting that
 * action's enabled state from its checkEnabled.
 */
package com.belnovio.cofac.Con.finiquito;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Recomputes the enabled state of SendEmailDropDownAction2 on every table row selection change.
 */
class EnabledOnChangeListener5 implements PropertyChangeListener {
    final SendEmailDropDownAction2 action;

    EnabledOnChangeListener5(SendEmailDropDownAction2 action) {
        this.action = action;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The event's contents are ignored, so every notification triggers a full re-check.
        action.setEnabled(action.checkEnabled());
    }
}
