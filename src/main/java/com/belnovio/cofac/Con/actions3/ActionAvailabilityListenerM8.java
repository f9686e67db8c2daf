/*
 * Keeps a ChargeCfdiAction's enabled state current: each property change re-runs its
 * isEnabledAfterAction check and applies the result through setEnabled.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ActionAvailabilityListenerM8 implements PropertyChangeListener {

    ActionAvailabilityListenerM8(ChargeCfdiAction a) {
        this.owner = a;
    }

    final ChargeCfdiAction owner;

    @Override
    public void propertyChange(PropertyChangeEvent pce) {
        owner.setEnabled(owner.isEnabledAfterAction());
    }
}
