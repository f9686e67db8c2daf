/*
 * On any property-change event it receives, asks the owning NuevaFacturaDialog to reload its
 * customer data; the event's contents are not read.
 */
package com.belnovio.cofac.ventas.dialogs;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ExistenciaListener implements PropertyChangeListener {

    final NuevaFacturaDialog owner;

    ExistenciaListener(final NuevaFacturaDialog owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        owner.loadCustomerData();
    }

}
