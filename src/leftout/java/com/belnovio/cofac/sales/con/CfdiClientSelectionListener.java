/*
 * Forwards the panel's row-selection property changes to CfdiClientAction and re-evaluates its
 * enabled state on each event.
 */
package com.belnovio.cofac.sales.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class CfdiClientSelectionListener implements PropertyChangeListener {

  final CfdiClientAction action;

  CfdiClientSelectionListener(CfdiClientAction g) {
    this.action = g;
  }

  @Override
  public void propertyChange(PropertyChangeEvent e) {
    action.setEnabled(action.isActionEnabled());
  }
}
