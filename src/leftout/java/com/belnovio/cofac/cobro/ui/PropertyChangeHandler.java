package com.belnovio.cofac.cobro.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Recarga las facturas del factoraje
 * cuando cambia una propiedad observada.
 */
class PropertyChangeHandler implements PropertyChangeListener {

    final CobroFactorajeDialog owner;

    PropertyChangeHandler(CobroFactorajeDialog owner) {
        this.owner = owner;
    }

    /**
     * The property name and values are not checked, so any observed change triggers a reload.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        owner.reloadFactorInvoices();
    }
}
