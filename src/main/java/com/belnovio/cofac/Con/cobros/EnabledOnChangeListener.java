package com.belnovio.cofac.Con.cobros;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Listener que actualiza el estado de habilitado de la acción asociada.
 * <p>
 * </p>
 *
 */
class EnabledOnChangeListener implements PropertyChangeListener {
    final ModifyPolizaAction owner;

    EnabledOnChangeListener(ModifyPolizaAction owner) {
        this.owner = owner;
    }

    /**
     * Reacts to every property change, whatever the property name or its values.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        owner.setEnabled(owner.checkEnabled());
    }

}
