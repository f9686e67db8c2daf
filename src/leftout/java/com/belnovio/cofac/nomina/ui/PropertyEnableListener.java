/*
 * Recomputes the CancelSeveranceAction's enabled flag through its own checkEnabled on every
 * property change, without looking at the event.
 */
package com.belnovio.cofac.nomina.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PropertyEnableListener implements PropertyChangeListener {

    final CancelSeveranceAction action;

    PropertyEnableListener(final CancelSeveranceAction action) {
        this.action = action;
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        action.setEnabled(action.checkEnabled());
    }
}
