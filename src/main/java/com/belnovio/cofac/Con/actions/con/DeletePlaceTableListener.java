/*
 * Recomputes the owning DeletePlaceAction's enabled state on each registered property change,
 * ignoring what the event carries.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class DeletePlaceTableListener implements PropertyChangeListener {

    final DeletePlaceAction owner;

    DeletePlaceTableListener(final DeletePlaceAction owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        owner.setEnabled(owner.isEnabledAfterAction());
    }
}
