/*
 * Recomputes the owning DeleteFloorAction's enabled state whenever the registered property change
 * fires, ignoring the event's values.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class DeleteFloorListener implements PropertyChangeListener {

    final DeleteFloorAction owner;

    DeleteFloorListener(final DeleteFloorAction owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        owner.setEnabled(owner.isEnabledAfterAction());
    }
}
