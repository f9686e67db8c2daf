package com.belnovio.cofac.nomina.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Enabled state listener which updates when the status of the object changes.
 **/
class EnabledStateListener2 implements PropertyChangeListener
{
    EnabledStateListener2( ConsultSeveranceAction consultSeveranceAction )
    {
        owner = consultSeveranceAction;
    }


    @Override
    public void propertyChange( PropertyChangeEvent evt )
    {
        // Any property change recomputes the state. The event's name and values are never
        // examined.
        owner.setEnabled( owner.checkEnabled() );
    }


    final ConsultSeveranceAction owner;


}
