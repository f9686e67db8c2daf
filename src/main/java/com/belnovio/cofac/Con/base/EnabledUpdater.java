/*
 * A property-change listener that, on any event it gets, asks its AcceptAction for checkEnabled
 * and applies the answer as that action's enabled state.
 */
package com.belnovio.cofac.Con.base;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledUpdater implements PropertyChangeListener {

    final AcceptAction owner;

    EnabledUpdater(AcceptAction owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        owner.setEnabled(owner.checkEnabled());
    }

}
