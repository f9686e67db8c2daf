/*
 * Listens for property changes and resets a DeactivateEmployeeAction's enabled flag from
 * isEnabledAfterAction(), whichever property fired.
 */
package com.belnovio.cofac.Con.actions5;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ButtonStateListener
  implements PropertyChangeListener
{
  final DeactivateEmployeeAction owner;
  
  ButtonStateListener(DeactivateEmployeeAction owner)
  {
    this.owner = owner;
  }
  
  @Override
  public void propertyChange(PropertyChangeEvent evt)
  {
    this.owner.setEnabled(this.owner.isEnabledAfterAction());
  }
}
