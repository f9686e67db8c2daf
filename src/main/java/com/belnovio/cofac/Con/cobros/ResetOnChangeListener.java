package com.belnovio.cofac.Con.cobros;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Listener de cambios de la propiedad, para reiniciar el estado del panel.
 * <p/>
 * </p>
 *
 */
class ResetOnChangeListener implements PropertyChangeListener {
    final BankMovementPanel owner;

    ResetOnChangeListener(BankMovementPanel owner) {
        this.owner = owner;
    }

    /**
     * Any property change resets the panel, whatever the property name or its values.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        owner.reset();
    }

}
