/*
 * Listens for property changes and sets the CloseCashAction2 enabled state from
 * isEnabledAfterAction. The event's contents are ignored.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledChangeListener2 implements PropertyChangeListener {

    final CloseCashAction2 owner;

    EnabledChangeListener2(final CloseCashAction2 owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        owner.setEnabled(owner.isEnabledAfterAction());
    }
}
