/*
 * Listener that resets the FinishServiceAction's enabled flag from isEnabledAfterAction on every
 * property change it receives, without reading the event.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class FinishServiceStateListener implements PropertyChangeListener {
    final FinishServiceAction owner;

    FinishServiceStateListener(FinishServiceAction owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        owner.setEnabled(owner.isEnabledAfterAction());
    }
}
