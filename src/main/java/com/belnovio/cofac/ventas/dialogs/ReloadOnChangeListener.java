package com.belnovio.cofac.ventas.dialogs;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Implementa el refresco de los datos de la forma cuando cambia la propiedad observada.
 */
class ReloadOnChangeListener implements PropertyChangeListener {
    final GlobalInvoiceDialog panel;

    ReloadOnChangeListener(final GlobalInvoiceDialog jmain) {
        super();
        this.panel = jmain;
    }

    /**
     * Reloads the client data on every event, whatever property or values it carries.
     */
    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        this.panel.reloadClienteData();
    }
}
