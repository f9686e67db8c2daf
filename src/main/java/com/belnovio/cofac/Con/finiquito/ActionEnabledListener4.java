/*
 * Refreshes a PayrollSlipAction's enabled state from its own check on every property change it
 * receives.
 */
package com.belnovio.cofac.Con.finiquito;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ActionEnabledListener4 implements PropertyChangeListener {
    final PayrollSlipAction action;

    ActionEnabledListener4(PayrollSlipAction action) {
        this.action = action;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // The event is only a trigger; checkEnabled() supplies the value passed to setEnabled.
        action.setEnabled(action.checkEnabled());
    }
}
