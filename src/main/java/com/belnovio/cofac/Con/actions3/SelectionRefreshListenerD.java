/*
 * Recomputes a SendEmailAction's enabled state from its checkEnabled on every property change,
 * whatever the event carries.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class SelectionRefreshListenerD implements PropertyChangeListener {
    SelectionRefreshListenerD(SendEmailAction owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        this.owner.setEnabled(this.owner.checkEnabled());
    }

    final SendEmailAction owner;
}
