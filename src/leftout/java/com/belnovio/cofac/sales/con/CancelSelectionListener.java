/*
 * Forwards the panel's row-selection property changes to CancelAction and re-evaluates its enabled
 * state on every event, ignoring the event's values.
 */
package com.belnovio.cofac.sales.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class CancelSelectionListener implements PropertyChangeListener {

  final CancelAction action;

  CancelSelectionListener(CancelAction panel) {
    this.action = panel;
  }

  @Override
  public void propertyChange(PropertyChangeEvent e) {
    action.setEnabled(action.isActionEnabled());
  }
}
