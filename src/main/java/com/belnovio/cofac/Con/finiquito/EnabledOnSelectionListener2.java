/*
 * Forwards any property change it is registered for to CancelLiquidacionAction, using
 * isEnabledAfterAction rather than checkEnabled to set its state.
 */
package com.belnovio.cofac.Con.finiquito;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Recomputes the enabled state of CancelLiquidacionAction on every table row selection change.
 */
class EnabledOnSelectionListener2 implements PropertyChangeListener {
    final CancelLiquidacionAction action;

    EnabledOnSelectionListener2(CancelLiquidacionAction action) {
        this.action = action;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The event's contents are ignored, so every notification triggers a full re-check.
        action.setEnabled(action.isEnabledAfterAction());
    }
}
