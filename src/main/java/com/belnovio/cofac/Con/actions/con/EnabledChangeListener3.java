/*
 * Listens for property changes and sets the modify-quantity action's enabled state from
 * isEnabledAfterAction. The event's contents are ignored.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledChangeListener3 implements PropertyChangeListener {

    final ModifyQuantityAction owner;

    EnabledChangeListener3(final ModifyQuantityAction owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        owner.setEnabled(owner.isEnabledAfterAction());
    }
}
