/*
 * On every property change, whatever the property name or values, recomputes the
 * CheckableActionBar's enabled state from its own checkEnabled.
 */
package com.belnovio.cofac.cartaporte.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnableOnChangeListener implements PropertyChangeListener {
    final CheckableActionBar owner;

    EnableOnChangeListener(CheckableActionBar owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        owner.setEnabled(owner.checkEnabled());
    }
}
