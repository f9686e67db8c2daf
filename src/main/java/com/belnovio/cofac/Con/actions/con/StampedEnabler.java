/*
 * Property-change listener that, on any event, sets an AddCustomerAction's enabled state from that
 * action's checkEnabled result.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class StampedEnabler
    implements PropertyChangeListener {
  StampedEnabler(AddCustomerAction target) {
    this.target = target;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    target.setEnabled(target.checkEnabled());
  }
  final AddCustomerAction target;
}
