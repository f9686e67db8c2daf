/*
 * On any property change, with no check of the name or values, reloads the owning
 * IngresoEditorPanel's client catalogues by calling cargarCatalogosCliente(true).
 */
package com.belnovio.cofac.cartaporte.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ReloadOnChangeListener implements PropertyChangeListener {
    final IngresoEditorPanel owner;

    ReloadOnChangeListener(IngresoEditorPanel owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        owner.cargarCatalogosCliente(true);
    }
}
