/*
 * Keeps a DiscountAction's enabled state current: each property change re-runs its
 * isEnabledAfterAction check and applies the result through setEnabled.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ActionAvailabilityListenerM9 implements PropertyChangeListener {

    ActionAvailabilityListenerM9(DiscountAction a) {
        this.owner = a;
    }

    final DiscountAction owner;

    @Override
    public void propertyChange(PropertyChangeEvent pce) {
        owner.setEnabled(owner.isEnabledAfterAction());
    }
}
