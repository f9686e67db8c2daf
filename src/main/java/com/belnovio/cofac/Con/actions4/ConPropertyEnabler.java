/*
 * Property change listener that re-applies the SimpleDisposalAction's checkEnabled result as its
 * enabled flag each time any property change arrives.
 */
package com.belnovio.cofac.Con.actions4;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ConPropertyEnabler implements PropertyChangeListener {
    final SimpleDisposalAction owner;

    ConPropertyEnabler(SimpleDisposalAction simpleDisposalAction) {
        owner = simpleDisposalAction;
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        owner.setEnabled(owner.checkEnabled());
    }
}
