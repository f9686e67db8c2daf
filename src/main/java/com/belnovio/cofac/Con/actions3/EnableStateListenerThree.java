/*
 * Property-change listener that sets a DeleteCfdiAction's enabled flag from its checkEnabled()
 * result on every event it receives.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnableStateListenerThree implements PropertyChangeListener
{
    final DeleteCfdiAction action;

    EnableStateListenerThree(DeleteCfdiAction displaySATAction)
    {
        action = displaySATAction;
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertychangeevent)
    {
        action.setEnabled(action.checkEnabled());
    }
    
}
