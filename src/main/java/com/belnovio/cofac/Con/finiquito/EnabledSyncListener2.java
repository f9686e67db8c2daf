/*
 * Keeps a GenerarRayaAction's enabled flag in step with its checkEnabled result, re-evaluating on
 * every property change whatever property or source fired it.
 */
package com.belnovio.cofac.Con.finiquito;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledSyncListener2 implements PropertyChangeListener {

    final GenerarRayaAction owner;

    EnabledSyncListener2(GenerarRayaAction owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        owner.setEnabled(owner.checkEnabled());
    }
}
