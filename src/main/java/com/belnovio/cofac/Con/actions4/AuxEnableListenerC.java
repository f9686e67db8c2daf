/*
 * Keeps an UpdateDropDownAction's enabled state current by recomputing checkEnabled on each
 * property change, whatever property fired it.
 */
package com.belnovio.cofac.Con.actions4;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class AuxEnableListenerC implements PropertyChangeListener {
    final UpdateDropDownAction owner;

    AuxEnableListenerC(UpdateDropDownAction updateDepreciationAction) {
        owner = updateDepreciationAction;
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        owner.setEnabled(owner.checkEnabled());
    }
}
