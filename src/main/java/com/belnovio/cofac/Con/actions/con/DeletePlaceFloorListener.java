/*
 * Recomputes the owning DeletePlaceAction's enabled state on each registered property change,
 * without reading the event's values.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class DeletePlaceFloorListener implements PropertyChangeListener {

    final DeletePlaceAction owner;

    DeletePlaceFloorListener(final DeletePlaceAction owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        owner.setEnabled(owner.isEnabledAfterAction());
    }
}
