/*
 * On every property change event, sets the ActivateDepreciationAction's enabled flag from
 * isEnabledAfterAction, without looking at the event's property name or values.
 */
package com.belnovio.cofac.Con.actions4;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class AuxEnableListenerB implements PropertyChangeListener {
    final ActivateDepreciationAction owner;

    AuxEnableListenerB(ActivateDepreciationAction deactivateDepreciationAction) {
        owner = deactivateDepreciationAction;
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        owner.setEnabled(owner.isEnabledAfterAction());
    }
}
