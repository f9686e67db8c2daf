/*
 * Recomputes the owning ClearSelectionAction's enabled state on each registered property change,
 * without reading the event's contents.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ClearTableSelectionListener implements PropertyChangeListener {

    final ClearSelectionAction owner;

    ClearTableSelectionListener(final ClearSelectionAction owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        owner.setEnabled(owner.isEnabledAfterAction());
    }
}
