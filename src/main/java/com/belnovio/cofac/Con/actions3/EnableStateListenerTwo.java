/*
 * Property-change listener that sets a PrintAction's enabled flag from its checkEnabled() result
 * on every event received.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnableStateListenerTwo implements PropertyChangeListener
{
    final PrintAction action;

    EnableStateListenerTwo(PrintAction printAction)
    {
        action = printAction;
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertychangeevent)
    {
        action.setEnabled(action.checkEnabled());
    }
    
}
