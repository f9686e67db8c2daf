/*
 * Property change listener that recomputes its XmlDropDownAction's enabled flag from checkEnabled
 * on every event, ignoring the event's contents.
 */
package com.belnovio.cofac.nomina.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class DropDownStateListener implements PropertyChangeListener
{
    DropDownStateListener( XmlDropDownAction xmlDropDownAction )
    {
        owner = xmlDropDownAction;
    }


    @Override
    public void propertyChange( PropertyChangeEvent evt )
    {
        owner.setEnabled( owner.checkEnabled() );
    }


    final XmlDropDownAction owner;


}
