/*
 * Keeps a CreateReceivableAction's enabled state current: each property change re-runs its
 * checkEnabled test and applies the result through setEnabled.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ActionEnablerListenerC implements PropertyChangeListener {

    ActionEnablerListenerC(CreateReceivableAction a) {
        this.owner = a;
    }

    final CreateReceivableAction owner;

    @Override
    public void propertyChange(PropertyChangeEvent pce) {
        owner.setEnabled(owner.checkEnabled());
    }
}
