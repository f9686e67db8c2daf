/*
 * Recomputes the SendEmailAction's enabled flag from its own checkEnabled() on every property
 * change event, whatever property or values the event carries.
 */
package com.belnovio.cofac.nomina.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledStateListener implements PropertyChangeListener {
  final SendEmailAction target;

  EnabledStateListener(SendEmailAction target) {
    this.target = target;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    target.setEnabled(target.checkEnabled());
  }
}
