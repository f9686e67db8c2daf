/*
 * Listens for property changes and sets the attributes action's enabled state from
 * isEnabledAfterAction. The event's contents are ignored.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledChangeListener implements PropertyChangeListener {

    final AttributesAction owner;

    EnabledChangeListener(final AttributesAction owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        owner.setEnabled(owner.isEnabledAfterAction());
    }
}
