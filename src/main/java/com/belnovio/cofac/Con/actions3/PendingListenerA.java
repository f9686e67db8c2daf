/*
 * Recomputes a DeletePdfAction's enabled state from its checkEnabled on every property change,
 * whatever the event carries.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PendingListenerA implements PropertyChangeListener {
    PendingListenerA(DeletePdfAction owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        this.owner.setEnabled(this.owner.checkEnabled());
    }

    final DeletePdfAction owner;
}
