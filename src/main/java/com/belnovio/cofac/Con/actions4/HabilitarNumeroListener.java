/*
 * Property-change listener that re-runs a DeleteVoucherAction's checkEnabled on every change and
 * applies the result. The event itself is not read.
 */
package com.belnovio.cofac.Con.actions4;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class HabilitarNumeroListener implements PropertyChangeListener
{
    final DeleteVoucherAction accion;

    HabilitarNumeroListener(final DeleteVoucherAction accion)
    {
        this.accion = accion;
    }

    @Override
    public void propertyChange(final PropertyChangeEvent evt)
    {
        accion.setEnabled(accion.checkEnabled());

    }
}
