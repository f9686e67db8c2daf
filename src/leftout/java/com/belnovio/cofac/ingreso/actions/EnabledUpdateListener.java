/*
 * Keeps an action's enabled state current: on every property change it asks the target whether it
 * should be enabled and applies that answer.
 */
package com.belnovio.cofac.ingreso.actions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledUpdateListener implements PropertyChangeListener {
    final EnableAwareAction target;
    EnabledUpdateListener(EnableAwareAction t) {
        this.target = t;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        this.target.setEnabled(this.target.isActionEnabled());
    }
}
