/*
 * Keeps a RemoveCancelAcuseAction's enabled state current: each property change re-runs its
 * checkEnabled test and applies the result through setEnabled.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ActionEnablerListener6 implements PropertyChangeListener {

    ActionEnablerListener6(RemoveCancelAcuseAction a) {
        this.owner = a;
    }

    final RemoveCancelAcuseAction owner;

    @Override
    public void propertyChange(PropertyChangeEvent pce) {
        owner.setEnabled(owner.checkEnabled());
    }
}
