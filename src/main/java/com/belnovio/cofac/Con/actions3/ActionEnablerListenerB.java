/*
 * Keeps a CancelStampAction's enabled state current: each property change re-runs its checkEnabled
 * test and applies the result through setEnabled.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ActionEnablerListenerB implements PropertyChangeListener {

    ActionEnablerListenerB(CancelStampAction a) {
        this.owner = a;
    }

    final CancelStampAction owner;

    @Override
    public void propertyChange(PropertyChangeEvent pce) {
        owner.setEnabled(owner.checkEnabled());
    }
}
