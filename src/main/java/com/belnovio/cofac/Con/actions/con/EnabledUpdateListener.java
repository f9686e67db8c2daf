package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Re-evaluates the action's enabled state on any property change. The event's name and values are
 * ignored.
 */
class EnabledUpdateListener implements PropertyChangeListener
{
    final CancelCompletedSaleAction target;

    EnabledUpdateListener(CancelCompletedSaleAction paymentsdialog)
    {
        super();
        target = paymentsdialog;
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertychangeevent)
    {
        target.setEnabled(target.isEnabledAfterAction());
    }
}
