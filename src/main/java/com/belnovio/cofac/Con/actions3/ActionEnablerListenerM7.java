/*
 * Keeps a CloneAction's enabled state current: each property change re-runs its checkEnabled test
 * and applies the result through setEnabled.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ActionEnablerListenerM7 implements PropertyChangeListener {

    ActionEnablerListenerM7(CloneAction a) {
        this.owner = a;
    }

    final CloneAction owner;

    @Override
    public void propertyChange(PropertyChangeEvent pce) {
        owner.setEnabled(owner.checkEnabled());
    }
}
