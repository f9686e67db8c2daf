/*
 * Reruns PrecortesAction's enablement test on each property change and ignores the event's name
 * and values; PrecortesAction attaches it to the panel's CAJA_ABIERTA event.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PrecortesEnabledListener implements PropertyChangeListener
{
    final PrecortesAction target;

    PrecortesEnabledListener(PrecortesAction precortesaction) {
        super();
        target = precortesaction;
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertychangeevent)
    {
        target.setEnabled(target.isEnabledAfterAction());
    }
}
