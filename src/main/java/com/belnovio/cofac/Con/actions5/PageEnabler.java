/*
 * Property-change listener that, on any event, runs the owning DesignAction's isEnabledAfterAction
 * again and applies the result as its enabled state.
 */
package com.belnovio.cofac.Con.actions5;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PageEnabler
        implements PropertyChangeListener {
    final DesignAction owner;

    PageEnabler(DesignAction owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        owner.setEnabled(owner.isEnabledAfterAction());
    }
}
