/*
 * Turns every property-change event, whatever its name or values, into a call to editImpuestos on
 * the RealizarCobroDialog it holds.
 */
package com.belnovio.cofac.Con.discount;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class CobroChangeListener implements PropertyChangeListener
{
    final RealizarCobroDialog target;

    CobroChangeListener(RealizarCobroDialog target)
    {
        this.target = target;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        target.editImpuestos();
    }
}
