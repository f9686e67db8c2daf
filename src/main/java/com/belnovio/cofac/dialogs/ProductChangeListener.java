/*
 * Property change listener that calls CotizacionDialog.editarPartida on every event it receives,
 * ignoring the property name and values.
 */
package com.belnovio.cofac.dialogs;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ProductChangeListener implements PropertyChangeListener {

    final CotizacionDialog dialog;

    ProductChangeListener(CotizacionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        dialog.editarPartida();
    }
}
