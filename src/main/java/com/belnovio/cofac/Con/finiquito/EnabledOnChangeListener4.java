/*
 * Forwards any property change it is registered for to PdfDropDownAction, setting that action's
 * enabled state from its checkEnabled.
 */
package com.belnovio.cofac.Con.finiquito;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Recomputes the enabled state of PdfDropDownAction on every table row selection change.
 */
class EnabledOnChangeListener4 implements PropertyChangeListener {
    final PdfDropDownAction action;

    EnabledOnChangeListener4(PdfDropDownAction action) {
        this.action = action;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The event's contents are ignored, so every notification triggers a full re-check.
        action.setEnabled(action.checkEnabled());
    }
}
