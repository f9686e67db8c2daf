/*
 * Refreshes its ShowCancelAckAction's enabled state on each property change, applying the value
 * checkEnabled returns through setEnabled.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class SyncEnabledListener implements PropertyChangeListener {
    final ShowCancelAckAction owner;

    SyncEnabledListener(ShowCancelAckAction owner) {
        this.owner = owner;
    }

    public void propertyChange(PropertyChangeEvent evt) {
        boolean upgradePlan = owner.checkEnabled();
        owner.setEnabled(upgradePlan);
    }
}
