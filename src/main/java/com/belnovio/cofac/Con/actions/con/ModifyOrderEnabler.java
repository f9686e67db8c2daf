/*
 * Property-change listener that, on any event, sets a PrintOrderAction's enabled state from that
 * action's isEnabledAfterAction result.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class ModifyOrderEnabler
    implements PropertyChangeListener {
  ModifyOrderEnabler(PrintOrderAction target) {
    this.target = target;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    target.setEnabled(target.isEnabledAfterAction());
  }
  final PrintOrderAction target;
}
