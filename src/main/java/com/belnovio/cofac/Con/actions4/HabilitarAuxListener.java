/*
 * Property-change listener that resets a DeactivateAssetAction's enabled state from
 * isEnabledAfterAction on every change, whatever property fired.
 */
package com.belnovio.cofac.Con.actions4;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class HabilitarAuxListener implements PropertyChangeListener
{
    final DeactivateAssetAction accion;

    HabilitarAuxListener(final DeactivateAssetAction accion)
    {
        this.accion = accion;
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt)
    {
        accion.setEnabled(accion.isEnabledAfterAction());

    }
}
