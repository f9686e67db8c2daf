/*
 * Listens for property change events and, on every event, recomputes the owning
 * SalaryRegimeAction's enabled state through its checkEnabled method. It does not look at the
 * property name or at the old or new values.
 */
package com.belnovio.cofac.Con.actions5;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Listener for enabling the action.
 */
class PropertyChangeEnabler2 implements PropertyChangeListener {

    final SalaryRegimeAction owner;
    PropertyChangeEnabler2(SalaryRegimeAction salaryRegimeAction) {
        this.owner = salaryRegimeAction;
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        // Any property change event, whatever it reports, triggers the full recheck.
        owner.setEnabled(owner.checkEnabled());
    }
}
