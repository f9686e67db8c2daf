/*
 * Any property change source can drive CashOutAction through this listener, which re-runs
 * isEnabledAfterAction and passes the result to setEnabled.
 */
package com.belnovio.cofac.Con.actions.con;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Recomputes the target's enabled state on each property change. The event's contents are ignored.
 */
class EnabledStateListener
    implements PropertyChangeListener {
  EnabledStateListener(CashOutAction target) {
    this.target = target;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    target.setEnabled(target.isEnabledAfterAction());
  }
  final CashOutAction target;
}
