/*
 * Keeps a CancelSaleAction's enabled state current by re-evaluating isEnabledAfterAction() on
 * every property change it receives, whatever the event's contents.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class CfdiEnabledListener implements PropertyChangeListener {

  final CancelSaleAction target;

  CfdiEnabledListener(final CancelSaleAction target) {
    this.target = target;
  }

  @Override
  public void propertyChange(PropertyChangeEvent arg0) {
    target.setEnabled(target.isEnabledAfterAction());
  }
}
