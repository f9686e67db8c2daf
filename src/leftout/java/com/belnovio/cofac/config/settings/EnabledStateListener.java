/*
 * Recomputes the owning FederalTaxMenuAction's enabled state from its checkEnabled result on every
 * property change it hears, whatever the property name.
 */
package com.belnovio.cofac.config.settings;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledStateListener implements PropertyChangeListener
{
   final FederalTaxMenuAction owner;

   EnabledStateListener( FederalTaxMenuAction owner )
   {
      this.owner = owner;
   }

   @Override
   public void propertyChange( PropertyChangeEvent e )
   {
      this.owner.setEnabled( this.owner.checkEnabled() );
   }
}
