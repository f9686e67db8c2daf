/*
 * Property-change listener that, on any event, sets an EditPriceAction's enabled state from that
 * action's isEnabledAfterAction result.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class PriceListEnabler
    implements PropertyChangeListener {
  PriceListEnabler(EditPriceAction target) {
    this.target = target;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    target.setEnabled(target.isEnabledAfterAction());
  }
  final EditPriceAction target;
}
