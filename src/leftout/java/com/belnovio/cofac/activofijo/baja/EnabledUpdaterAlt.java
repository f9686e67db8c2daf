/*
 * Property listener that, on any property change, reruns its target guarded action's checkEnabled
 * rule and applies the result, ignoring the event's contents.
 */
package com.belnovio.cofac.activofijo.baja;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledUpdaterAlt implements PropertyChangeListener {
   final GuardedAction target;

   EnabledUpdaterAlt(final GuardedAction target) {
      this.target = target;
   }

   @Override
   public void propertyChange(final PropertyChangeEvent evt) {
      target.setEnabled(target.checkEnabled());
   }
}
