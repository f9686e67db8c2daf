/*
 * Property-change listener that, on any event, sets a ReopenCashboxAction's enabled state from
 * that action's isEnabledAfterAction result.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ReopenEnabler
    implements PropertyChangeListener {
  ReopenEnabler(ReopenCashboxAction target) {
    this.target = target;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    target.setEnabled(target.isEnabledAfterAction());
  }
  final ReopenCashboxAction target;
}
