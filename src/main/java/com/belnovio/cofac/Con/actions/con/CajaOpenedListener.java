/*
 * Listens for property changes and makes the lock-sale action recompute its enabled state through
 * checkEnabled. The event's contents are ignored.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class CajaOpenedListener implements PropertyChangeListener {

    final LockSaleAction owner;

    CajaOpenedListener(final LockSaleAction owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        owner.setEnabled(owner.checkEnabled());
    }

}
