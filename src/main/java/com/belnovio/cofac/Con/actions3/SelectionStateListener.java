/*
 * Property-change listener that, on any event, recomputes StampAction's checkEnabled() result and
 * applies it as that action's enabled state.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class SelectionStateListener implements PropertyChangeListener {
    final StampAction target;

    SelectionStateListener(StampAction t) {
        target = t;
    }

    @Override
    public void propertyChange(PropertyChangeEvent pce) {
        target.setEnabled(target.checkEnabled());
    }
}
