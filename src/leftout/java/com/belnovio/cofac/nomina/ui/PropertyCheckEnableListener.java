/*
 * Recomputes the DoubleClickListener's enabled flag through its own checkEnabled on every property
 * change, without looking at the event.
 */
package com.belnovio.cofac.nomina.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PropertyCheckEnableListener implements PropertyChangeListener {

    final DoubleClickListener action;

    PropertyCheckEnableListener(final DoubleClickListener action) {
        this.action = action;
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        action.setEnabled(action.checkEnabled());
    }
}
