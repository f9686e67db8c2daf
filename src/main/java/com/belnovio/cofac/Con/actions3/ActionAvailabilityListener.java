/*
 * Keeps a CollectBulkAction's enabled state current: each property change re-runs its
 * isEnabledAfterAction check and applies the result through setEnabled.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ActionAvailabilityListener implements PropertyChangeListener {

    ActionAvailabilityListener(CollectBulkAction a) {
        this.owner = a;
    }

    final CollectBulkAction owner;

    @Override
    public void propertyChange(PropertyChangeEvent pce) {
        owner.setEnabled(owner.isEnabledAfterAction());
    }
}
