/*
 * Re-evaluates the enabled state of the PrintAction3 it holds whenever any observed property
 * changes, ignoring which property fired.
 */
package com.belnovio.cofac.nomina.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ActionStateListener implements PropertyChangeListener {
  final PrintAction3 target;

  ActionStateListener(PrintAction3 target) {
    this.target = target;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    target.setEnabled(target.checkEnabled());
  }
}
