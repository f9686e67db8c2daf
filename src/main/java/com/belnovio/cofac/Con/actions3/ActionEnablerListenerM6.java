/*
 * Keeps a SendEmailAction3's enabled state current: each property change re-runs its checkEnabled
 * test and applies the result through setEnabled.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ActionEnablerListenerM6 implements PropertyChangeListener {

    ActionEnablerListenerM6(SendEmailAction3 a) {
        this.owner = a;
    }

    final SendEmailAction3 owner;

    @Override
    public void propertyChange(PropertyChangeEvent pce) {
        owner.setEnabled(owner.checkEnabled());
    }
}
