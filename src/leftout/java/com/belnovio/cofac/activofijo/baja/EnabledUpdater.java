/*
 * Property listener that, on any property change, reruns its target action's checkEnabled rule and
 * applies the result, ignoring the event's contents.
 */
package com.belnovio.cofac.activofijo.baja;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledUpdater implements PropertyChangeListener {
   final ConditionalAction target;

   EnabledUpdater(final ConditionalAction target) {
      this.target = target;
   }

   @Override
   public void propertyChange(final PropertyChangeEvent evt) {
      target.setEnabled(target.checkEnabled());
   }
}
