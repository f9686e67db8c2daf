/*
 * Property-change listener that re-evaluates a SearchSaleAction's enabled state on any event,
 * setting it from that action's checkEnabled() result.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ActionEnabler
    implements PropertyChangeListener {
  ActionEnabler(SearchSaleAction target) {
    this.target = target;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    target.setEnabled(target.checkEnabled());
  }
  final SearchSaleAction target;
}
