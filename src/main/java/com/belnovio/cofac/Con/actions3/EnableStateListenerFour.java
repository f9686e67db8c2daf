/*
 * Property-change listener that sets a ShowItemsAction's enabled flag from its checkEnabled()
 * result on every event it receives.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnableStateListenerFour implements PropertyChangeListener
{
    final ShowItemsAction action;

    EnableStateListenerFour(ShowItemsAction showItemsAction)
    {
        action = showItemsAction;
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertychangeevent)
    {
        action.setEnabled(action.checkEnabled());
    }
    
}
