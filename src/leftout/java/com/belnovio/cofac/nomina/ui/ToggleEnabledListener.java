/*
 * Keeps an EmailActionsMenu's enabled flag current by calling its checkEnabled() on each property
 * change, whatever the event contains.
 */
package com.belnovio.cofac.nomina.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ToggleEnabledListener
  implements PropertyChangeListener
{
  final EmailActionsMenu owner;
  
  ToggleEnabledListener(EmailActionsMenu owner)
  {
    this.owner = owner;
  }
  
  @Override
  public void propertyChange(PropertyChangeEvent evt)
  {
    owner.setEnabled(owner.checkEnabled());
  }
}
