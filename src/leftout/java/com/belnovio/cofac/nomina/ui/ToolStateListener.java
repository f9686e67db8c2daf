package com.belnovio.cofac.nomina.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Enabled state listener which updates when the status of the object changes.
 **/
class ToolStateListener implements PropertyChangeListener
{
    ToolStateListener( StampAction stampSeveranceAction )
    {
        owner = stampSeveranceAction;
    }


    @Override
    public void propertyChange( PropertyChangeEvent evt )
    {
        // Any property change recomputes the state. The event contents are never examined.
        owner.setEnabled( owner.checkEnabled() );
    }


    final StampAction owner;


}
