/*
 * Listener that copies the EntriesAction's isEnabledAfterAction result into its enabled flag on
 * every property change, ignoring the event's contents.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class CloseCashStateListener implements PropertyChangeListener {
    final EntriesAction owner;

    CloseCashStateListener(EntriesAction owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        owner.setEnabled(owner.isEnabledAfterAction());
    }
}
