/*
 * Reloads the transfer dialog's origin movements on any property change it receives, whatever the
 * property name or values.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PolizaChangeListener implements PropertyChangeListener {

    final TraspasarDialog movimientosPanel;

    PolizaChangeListener(TraspasarDialog movimientosPanel) {
        this.movimientosPanel = movimientosPanel;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        movimientosPanel.cargarOrigen();
    }

}
