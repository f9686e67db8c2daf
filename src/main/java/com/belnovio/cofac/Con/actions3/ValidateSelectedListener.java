/*
 * Property-change listener that, on each event, sets ValidateSelectedAction's enabled flag from
 * its checkEnabled, whichever property changed.
 */
package com.belnovio.cofac.Con.actions3;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ValidateSelectedListener implements PropertyChangeListener {
  final ValidateSelectedAction owner;

  ValidateSelectedListener(final ValidateSelectedAction _owner) {
    owner = _owner;
  }

  @Override
  public void propertyChange(final PropertyChangeEvent evt) {
    owner.setEnabled(owner.checkEnabled());
  }
}
