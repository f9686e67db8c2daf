package com.belnovio.cofac.nomina.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Keeps an XmlActionsMenu's enabled flag current by calling its checkEnabled() again on every
 * property change it receives.
 */
class ReportEnabledListener
  implements PropertyChangeListener
{
  final XmlActionsMenu owner;
  
  ReportEnabledListener(XmlActionsMenu owner)
  {
    this.owner = owner;
  }
  
  @Override
  public void propertyChange(PropertyChangeEvent evt)
  {
    owner.setEnabled(owner.checkEnabled());
  }
}
