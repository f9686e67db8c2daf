/*
 * Keeps a ViewCancelReasonAction's enabled state current: each property change re-runs its
 * checkEnabled test and applies the result through setEnabled.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ActionEnablerListener7 implements PropertyChangeListener {

    ActionEnablerListener7(ViewCancelReasonAction a) {
        this.owner = a;
    }

    final ViewCancelReasonAction owner;

    @Override
    public void propertyChange(PropertyChangeEvent pce) {
        owner.setEnabled(owner.checkEnabled());
    }
}
