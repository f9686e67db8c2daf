package com.belnovio.cofac.nomina.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Keeps an ExportActionsMenu's enabled flag current. Any property change it receives makes it call
 * checkEnabled() again and apply the result.
 */
class ReportEnabledListenerTwo
  implements PropertyChangeListener
{
  final ExportActionsMenu owner;
  
  ReportEnabledListenerTwo(ExportActionsMenu owner)
  {
    this.owner = owner;
  }
  
  @Override
  public void propertyChange(PropertyChangeEvent evt)
  {
    owner.setEnabled(owner.checkEnabled());
  }
}
