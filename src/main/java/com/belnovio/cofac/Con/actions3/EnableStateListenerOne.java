/*
 * Property-change listener that sets an EmailAction's enabled flag from its checkEnabled() result
 * on every event received.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnableStateListenerOne implements PropertyChangeListener
{
    final EmailAction action;

    EnableStateListenerOne(EmailAction emailAction)
    {
        action = emailAction;
    }

    @Override
    public void propertyChange(PropertyChangeEvent propertychangeevent)
    {
        action.setEnabled(action.checkEnabled());
    }
    
}
