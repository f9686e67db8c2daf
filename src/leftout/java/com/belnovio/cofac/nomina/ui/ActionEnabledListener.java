/*
 * Keeps a PdfActionsMenu's enabled state current by asking its checkEnabled() again each time a
 * watched property changes.
 */
package com.belnovio.cofac.nomina.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ActionEnabledListener
  implements PropertyChangeListener
{
  final PdfActionsMenu owner;
  
  ActionEnabledListener(PdfActionsMenu owner)
  {
    this.owner = owner;
  }
  
  @Override
  public void propertyChange(PropertyChangeEvent evt)
  {
    // The event's contents are ignored, so any property change at all triggers a fresh check.
    owner.setEnabled(owner.checkEnabled());
  }
}
