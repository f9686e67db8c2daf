/*
 * Recomputes the owning EditPlaceAction's enabled state on each registered property change,
 * without reading the event's values.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EditPlaceFloorListener implements PropertyChangeListener {

    final EditPlaceAction owner;

    EditPlaceFloorListener(final EditPlaceAction owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        owner.setEnabled(owner.isEnabledAfterAction());
    }
}
