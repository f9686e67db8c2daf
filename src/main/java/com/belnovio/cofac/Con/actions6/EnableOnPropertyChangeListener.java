/*
 * Listener that, on any property change, recomputes and applies the enabled state of its
 * SaveDefaultsAction2, without looking at the event's name or values.
 */
package com.belnovio.cofac.Con.actions6;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnableOnPropertyChangeListener implements PropertyChangeListener {

    final SaveDefaultsAction2 owner;

    EnableOnPropertyChangeListener(SaveDefaultsAction2 owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        owner.setEnabled(owner.checkEnabled());
    }
}
