/*
 * Keeps a PhotoFloorAction's enabled flag current: on any property change it ignores the event's
 * contents and sets the flag from the action's isEnabledAfterAction result.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class CashEnabledListener implements PropertyChangeListener
{
    final PhotoFloorAction target;

    CashEnabledListener(PhotoFloorAction photofloorAction)
    {
        super();
        target = photofloorAction;
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertychangeevent)
    {
        target.setEnabled(target.isEnabledAfterAction());
    }
}
