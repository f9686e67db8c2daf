/*
 * Property-change listener that sets a SalaryHistoryAction's enabled state from its checkEnabled
 * result whenever any property change event arrives.
 */
package com.belnovio.cofac.Con.actions5;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PropertyEnabler
        implements PropertyChangeListener {
    final SalaryHistoryAction owner;

    PropertyEnabler(SalaryHistoryAction owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        owner.setEnabled(owner.checkEnabled());
    }
}
