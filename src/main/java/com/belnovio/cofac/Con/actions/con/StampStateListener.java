/*
 * Listener that reapplies StampAction's checkEnabled result on every property change it is given,
 * ignoring the event's details.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class StampStateListener implements PropertyChangeListener {
    final StampAction owner;

    StampStateListener(StampAction owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        owner.setEnabled(owner.checkEnabled());
    }
}
