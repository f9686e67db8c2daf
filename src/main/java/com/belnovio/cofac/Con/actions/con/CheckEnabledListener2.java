/*
 * Property-change listener that, on any event, sets a SearchCustomerAction's enabled state from
 * that action's checkEnabled result.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class CheckEnabledListener2
    implements PropertyChangeListener {
  CheckEnabledListener2(SearchCustomerAction target) {
    this.target = target;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    target.setEnabled(target.checkEnabled());
  }

  final SearchCustomerAction target;
}
