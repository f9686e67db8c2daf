/*
 * Listens for property changes and sets the refresh-tables action's enabled state from
 * checkEnabled. The event's contents are ignored.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledPropertyListener implements PropertyChangeListener {

    final RefreshTablesAction owner;

    EnabledPropertyListener(final RefreshTablesAction owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        owner.setEnabled(owner.checkEnabled());
    }
}
