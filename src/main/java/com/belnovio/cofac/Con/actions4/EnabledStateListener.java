/*
 * Works out a DeleteInflationAction's enabled state again on every property change it receives,
 * ignoring which property changed and its old and new values.
 */
package com.belnovio.cofac.Con.actions4;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class EnabledStateListener implements PropertyChangeListener {
  final DeleteInflationAction action;

  EnabledStateListener(DeleteInflationAction action) {
    this.action = action;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    action.setEnabled(action.checkEnabled());
  }
}
