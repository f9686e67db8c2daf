/*
 * Property change listener that re-evaluates its EditAction's enabled state through checkEnabled
 * on every property change event it receives.
 */
package com.belnovio.cofac.cartaporte.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledUpdater implements PropertyChangeListener {
    final EditAction owner;

    EnabledUpdater(final EditAction action) {

        owner = action;
    }


    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        owner.setEnabled(owner.checkEnabled());
    }

}
