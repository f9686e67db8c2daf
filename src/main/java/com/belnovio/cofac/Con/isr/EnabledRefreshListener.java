/*
 * On any property change, whatever its name or values, it recomputes and applies the clear-result
 * action's enabled state through checkEnabled.
 */
package com.belnovio.cofac.Con.isr;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledRefreshListener implements PropertyChangeListener {

    final ClearResultAction owner;

    EnabledRefreshListener(ClearResultAction owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        owner.setEnabled(owner.checkEnabled());
    }
}
