/*
 * Keeps a MultiChargeAction's enabled state current: each property change re-runs its
 * isEnabledAfterAction check and applies the result through setEnabled.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ActionAvailabilityListener8 implements PropertyChangeListener {

    ActionAvailabilityListener8(MultiChargeAction a) {
        this.owner = a;
    }

    final MultiChargeAction owner;

    @Override
    public void propertyChange(PropertyChangeEvent pce) {
        owner.setEnabled(owner.isEnabledAfterAction());
    }
}
