/*
 * Property listener that, on any change event, recomputes its WriteOffMenuAction's enabled state
 * from checkEnabled, ignoring which property changed and its old or new values.
 */
package com.belnovio.cofac.Con.actions4;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class AuxEnableListener implements PropertyChangeListener {
    final WriteOffMenuAction owner;

    AuxEnableListener(WriteOffMenuAction auxDepreciationAction) {
        owner = auxDepreciationAction;
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        owner.setEnabled(owner.checkEnabled());
    }
}
