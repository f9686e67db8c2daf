/*
 * Listens for property changes and makes the remove-product action recompute its enabled state
 * through checkEnabled. The event's contents are ignored.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledListener implements PropertyChangeListener {

    final RemoveProductAction owner;

    EnabledListener(final RemoveProductAction owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        owner.setEnabled(owner.checkEnabled());
    }
}
