/*
 * On any property change, recomputes the wrapped action's enabled state from its own checkEnabled,
 * whichever property changed.
 */
package com.belnovio.cofac.ieps.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledUpdateListener implements PropertyChangeListener {
  final EnabledAction component;

  EnabledUpdateListener(EnabledAction action) {
    this.component = action;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    component.setEnabled(component.checkEnabled());
  }
}
